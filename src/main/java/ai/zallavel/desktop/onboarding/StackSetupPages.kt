package ai.zallavel.desktop.onboarding

import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.components.scrollFade
import ai.zallavel.desktop.integrations.ArrUiDeps
import ai.zallavel.desktop.integrations.IntegrationGlyphs
import ai.zallavel.desktop.settings.CapsuleSegmentedPicker
import ai.zallavel.desktop.stack.ArrInstaller
import ai.zallavel.desktop.stack.SetupPath
import ai.zallavel.desktop.stack.StackChoice
import ai.zallavel.desktop.stack.StackInstallers
import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.stack.StackSetupModel
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * There is no else branch, so a new StackService constant won't compile until it gets a glyph here
 * and a signal below.
 */
private val StackService.glyph: ImageVector
    get() = when (this) {
        StackService.Radarr -> OnboardingGlyphs.filmCircleFill
        StackService.Sonarr -> OnboardingGlyphs.tvCircleFill
        StackService.Prowlarr -> IntegrationGlyphs.magnifyingglassCircleFill
        StackService.QBittorrent -> OnboardingGlyphs.arrowDownCircleFill
        StackService.FlareSolverr -> IntegrationGlyphs.magnifyingglassCircleFill
        StackService.PlexMediaServer, StackService.Jellyfin -> OnboardingGlyphs.playTvFill
    }

// Loads the bundled SVG icon for the service; null when missing or unreadable.
private fun StackService.logo(density: Density): Painter? {
    // The file name comes from the enum constant's name, lowercased: PlexMediaServer looks for
    // "/stack/icons/plexmediaserver.svg", so renaming a constant changes which icon loads.
    val name = this.name.lowercase()
    return StackService::class.java.getResourceAsStream("/stack/icons/$name.svg")?.use { stream ->
        runCatching { loadSvgPainter(stream, density) }.getOrNull()
    }
}

private val StackService.signal: OnboardingSignal
    get() = when (this) {
        StackService.Radarr -> OnboardingSignal.Red
        StackService.Sonarr -> OnboardingSignal.Blue
        StackService.Prowlarr -> OnboardingSignal.Orange
        StackService.QBittorrent -> OnboardingSignal.Teal
        StackService.FlareSolverr -> OnboardingSignal.Yellow
        StackService.PlexMediaServer -> OnboardingSignal.Orange
        StackService.Jellyfin -> OnboardingSignal.Purple
    }

@Composable
private fun StackHeader(title: String, description: String) {
    PageHeader(title, description, bottomPadding = MacTokens.Spacing.md)
}

private const val VERSION_PARTS = 3
private const val COMPACT_ROWS = 5
/**
 * Decimal megabytes, not 1_048_576: 5_000_000 bytes is 5 MB.
 */
private const val BYTES_PER_MB = 1_000_000L

// Places page content in a scrolling, centred column with a fade at the scroll edges.
@Composable
private fun StackPageBody(content: @Composable ColumnScope.() -> Unit) {
    // Remembered so the scroll position survives recomposition. The same state must reach both
    // scrollFade and verticalScroll, or the fade would not follow the real offset.
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = MacTokens.Spacing.xxxl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().scrollFade(scroll),
            contentAlignment = Alignment.Center,
        ) {
            // The bottom padding sits inside the scrolled content, so it scrolls with the last
            // item rather than staying fixed below the viewport.
            Column(
                modifier = Modifier.verticalScroll(scroll).padding(bottom = MacTokens.Spacing.sm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { content() }
        }
    }
}

// Places a list of composable rows in an onboarding card, with a divider
// between consecutive rows.
@Composable
private fun RowsCard(
    modifier: Modifier = Modifier,
    rowPadding: Dp = MacTokens.Spacing.mdPlus,
    rows: List<@Composable () -> Unit>,
) {
    // widthIn comes before fillMaxWidth, so the card fills the available width only up to
    // stackColumn.
    Column(
        modifier
            .widthIn(max = OnboardingTokens.stackColumn)
            .fillMaxWidth()
            .onboardingCard(Mac.colors),
    ) {
        // Dividers go only before rows after the first, so n rows give n-1 dividers; an empty list
        // leaves an empty card.
        rows.forEachIndexed { index, row ->
            if (index > 0) OnboardingDivider()
            // rowPadding sets only the vertical inset.
            Box(
                modifier = Modifier
                    .padding(horizontal = MacTokens.Spacing.base, vertical = rowPadding),
            ) {
                row()
            }
        }
    }
}

// Icon for a stack service: its logo when one is available, otherwise a tinted glyph.
@Composable
fun StackServiceIcon(service: StackService, compact: Boolean) {
    // The compact flag picks between the two tile diameters, and both branches share that size.
    val size = if (compact) OnboardingTokens.d28 else OnboardingTokens.d36
    val mac = Mac.colors
    // The hue is only used by the glyph fallback below. A logo is drawn without tint.
    val glyphColor = service.signal.hue(mac)
    val density = LocalDensity.current
    // The painter is built from the density, so it is cached per service and density and rebuilt
    // when either changes, instead of on every recomposition.
    val painter = remember(service, density) { service.logo(density) }
    if (painter != null) {
        // Vendor logo, drawn untinted on a faint neutral wash.
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(if (mac.isLight) MacColors.black.copy(alpha = 0.1f) else mac.wash(0.05f)),
            contentAlignment = Alignment.Center,
        ) {
            // A null description leaves this image out of accessibility services.
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier
                    .padding(MacTokens.Spacing.xxs)
                    .fillMaxSize()
                    .clip(CircleShape),
                contentScale = ContentScale.Fit,
            )
        }
    } else {
        // Fallback when no logo is available: the service glyph on a tinted tile.
        Box(
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(MacTokens.Corner.base))
                .background(glyphColor.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph and its tile use the same hue, with the tile at 15% alpha.
            MacGlyph(
                glyph = service.glyph,
                size = MacTokens.IconSize.mdPlus,
                tint = glyphColor,
            )
        }
    }
}

// One row of the setup list: service icon, title with an optional dimmed role suffix,
// a detail line, and trailing content on the right.
@Composable
private fun ServiceRow(
    service: StackService,
    title: String = service.displayName,
    role: String? = null,
    detail: String,
    detailColor: Color? = null,
    compact: Boolean = false,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val colors = Mac.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StackServiceIcon(service, compact)
        // Weight 1 makes the text column take the remaining width, which pushes the trailing
        // content to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        ) {
            val secondary = colors.ink(0.75f)
            Text(
                text = buildAnnotatedString {
                    append(title)
                    // The role is appended in a dimmed, normal-weight span, e.g. "Title  ·
                    // required".
                    role?.let { role ->
                        withStyle(SpanStyle(color = secondary, fontWeight = FontWeight.Normal)) {
                            append("  ·  $role")
                        }
                    }
                },
                color = colors.ink(),
                style = OnboardingType.cardTitleSemibold,
            )
            Text(
                text = detail,
                color = detailColor ?: colors.ink(0.75f),
                style = OnboardingType.callout,
            )
        }
        trailing()
    }
}

// A selectable row with a glyph, a title, an optional badge and a subtitle.
@Composable
private fun PathRow(
    glyph: ImageVector,
    signal: OnboardingSignal,
    title: String,
    subtitle: String,
    badge: String? = null,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    // One hue, taken from the signal and the current palette, tints the icon tile, the badge and
    // the selected checkmark, so all three stay matched.
    val hue = signal.hue(colors)
    // Remembered so the same interaction source survives recomposition; with indication = null the
    // row shows no press or hover overlay, and the trailing glyph alone signals selection.
    val source = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = source, indication = null, role = Role.RadioButton, onClick = onClick)
            .semantics { pathRowDescription(title, subtitle, selected) },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(OnboardingTokens.d36)
                .clip(RoundedCornerShape(MacTokens.Corner.base))
                .background(hue.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) { MacGlyph(glyph, MacTokens.IconSize.mdPlus, hue) }
        // Weight 1f gives the text column all leftover width, which keeps the trailing glyph
        // pinned to the end edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = OnboardingType.title3Bold, color = colors.ink())
                // Only a null badge is skipped; an empty string still draws an empty tinted pill.
                if (badge != null) Text(
                    badge,
                    color = signal.text(colors),
                    style = OnboardingType.smallSemibold,
                    modifier = Modifier.clip(CircleShape)
                        .background(hue.copy(alpha = 0.15f))
                        .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xxs),
                )
            }
            Text(subtitle, style = OnboardingType.callout, color = colors.ink(0.75f))
        }
        // Unselected rows show an outline circle in ink at 0.3 alpha.
        MacGlyph(
            if (selected) IntegrationGlyphs.checkmarkCircleFill else OnboardingGlyphs.circle,
            MacTokens.IconSize.lg,
            if (selected) hue else colors.ink(0.3f),
        )
    }
}

/**
 * Only Install and HaveIt vary by service; OwnClient and Skip read the same for all. Prowlarr has
 * its own Install and HaveIt text, QBittorrent its own Install text.
 */
private fun customDetail(service: StackService, choice: StackChoice): String = when (choice) {
    StackChoice.Install -> when (service) {
        StackService.Prowlarr -> "Installs it with FlareSolverr."
        StackService.QBittorrent -> "Torrent client. Installs and connects it to Radarr and Sonarr."
        else -> "Installs and connects it."
    }
    StackChoice.HaveIt -> when (service) {
        StackService.Prowlarr -> "Connect it in Settings → Integrations after setup."
        else -> "You connect it on its own page next."
    }
    StackChoice.OwnClient -> "Radarr and Sonarr keep the client you set in them."
    StackChoice.Skip -> "Add it anytime in Settings."
}

@Composable
fun StackReviewPage(model: StackSetupModel) {
    val colors = Mac.colors
    // Resolve the install list again whenever it changes.
    LaunchedEffect(model.toInstall) { model.resolve() }
    // The count comes from the list as it stands in this composition, before the effect's resolve
    // call runs.
    val count = model.toInstall.size
    StackPageBody {
        stackReviewContent(count, model, colors)
    }
}

@Composable
private fun MediaServerChoice(model: StackSetupModel) {
    val colors = Mac.colors
    Row(
        modifier = Modifier.widthIn(max = OnboardingTokens.stackColumn).fillMaxWidth().padding(top = MacTokens.Spacing.sm)
            .onboardingCard(colors).padding(horizontal = MacTokens.Spacing.base, vertical = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text whatever width the fixed-width picker leaves.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Media server", style = OnboardingType.cardTitleSemibold, color = colors.ink())
            // Any choice other than Jellyfin, not only Plex, shows the Plex text.
            Text(
                if (model.mediaServer == StackService.Jellyfin) {
                    "Open source and fully self-hosted. You'll create your Jellyfin account in setup."
                } else {
                    "Watch on almost every TV. Needs a free Plex account, signed in before it installs."
                },
                style = OnboardingType.callout,
                color = colors.ink(0.75f),
            )
        }
        // List order sets the segment order, so Plex is always shown on the left.
        val programClass = listOf(StackService.PlexMediaServer to "Plex", StackService.Jellyfin to "Jellyfin")
        // remember(model) keeps the same callback across recompositions, so the picker is not
        // handed a new lambda each time; it is rebuilt only when the model instance changes.
        val function = remember(model) { { service: StackService -> model.mediaServer = service } }
        CapsuleSegmentedPicker(
            options = programClass,
            selected = model.mediaServer,
            onSelect = function,
            width = OnboardingTokens.stackServerPicker * programClass.size,
        )
    }
}

// Keeps at most the first three dot-separated components.
private fun String.versionLabel(): String =
    "Version " + split('.').take(3).joinToString(".")

/**
 * Decimal rounding, e.g. 1_499_999 bytes gives "1 MB" and 1_500_000 gives "2 MB".
 */
private fun Long.megabytes(): String =
    "${roundedMegabytes()} MB"

// Rounds to the nearest decimal megabyte.
private fun Long.roundedMegabytes(): Long =
    (this + 500_000L) / 1_000_000L

/**
 * There is no else branch, so adding a StackService entry will not compile until it gets a role
 * here.
 */
private val StackService.role: String
    get() = when (this) { StackService.Prowlarr -> "Finds releases for Radarr and Sonarr"; StackService.Radarr -> "Finds and organises movies"; StackService.Sonarr -> "Finds and organises shows"; StackService.QBittorrent -> "Torrent client that fetches the releases"; StackService.FlareSolverr -> "Helps Prowlarr reach sites with a browser check"; StackService.PlexMediaServer, StackService.Jellyfin -> "Media server you watch everything on" }

@Composable
fun StackProgressPage(model: StackSetupModel, installer: StackInstallers) {
    val colors = Mac.colors
    val scope = rememberCoroutineScope()
    // Read once and kept across recompositions; a blank value counts as unset.
    val previewState = remember { System.getenv("ORGO_PREVIEW_STACK_INSTALL")?.takeIf { it.isNotBlank() } }

    // Fetch, then install. With the preview variable set, the model is
    // seeded from it instead and no install is started.
    LaunchedEffect(Unit) {
        if (previewState != null) model.seedPreview(previewState) else model.startFetching(scope)
    }
    LaunchedEffect(model.fetchDone) {
        // Keyed on fetchDone, so this reruns when the fetch finishes; the first run, before that,
        // does nothing.
        if (model.fetchDone && previewState == null) model.startInstalling(scope, installer)
    }

    val installs = model.installable.isNotEmpty()
    val installedNames = model.installable.joinToString(" and ", transform = { it.displayName })
    // True when fewer items can be installed than were requested.
    val onlySome = model.installable.size < model.toInstall.size
    val failedNames = model.installable
        .filter { model.install(it) is StackSetupModel.Install.Failed }
        .joinToString(" and ", transform = { it.displayName })
    val linkFailed = model.link as? StackSetupModel.Link.Failed
    // Null when no item is Ready.
    val signIn = model.installable.firstOrNull { model.install(it) is StackSetupModel.Install.Ready }

    StackPageBody {
        StackProgressPageBody(model, linkFailed, failedNames, installs, onlySome, installedNames, signIn, scope, installer, colors)
    }
}

@Composable
private fun InstallRow(
    service: StackService,
    install: StackSetupModel.Install,
    link: StackSetupModel.Link,
    compact: Boolean,
) {
    val colors = Mac.colors
    when (install) {
        is StackSetupModel.Install.Waiting -> ServiceRow(
            service = service,
            role = service.roleShort,
            detail = "Ready to install",
            compact = compact,
            trailing = { MacGlyph(MacGlyphs.chevronForward, MacTokens.IconSize.sm, colors.secondaryText) },
        )
        is StackSetupModel.Install.Running -> ServiceRow(
            service = service,
            role = service.roleShort,
            detail = when (install.stage) {
                ArrInstaller.Stage.Installing -> "Installing"
                ArrInstaller.Stage.Starting -> "Starting"
                ArrInstaller.Stage.Connecting -> "Connecting to ZallaVel"
            },
            compact = compact,
            trailing = { Spinner() },
        )
        is StackSetupModel.Install.Failed -> ServiceRow(
            service = service,
            role = service.roleShort,
            detail = install.message,
            compact = compact,
            trailing = { FailedGlyph() },
        )
        is StackSetupModel.Install.Connected, is StackSetupModel.Install.Up, is StackSetupModel.Install.Ready -> {
            val ready = install is StackSetupModel.Install.Ready
            // A link failure only marks the services that have a row in the failure map; other
            // services fall through and show as connected.
            val linkDetail = (link as? StackSetupModel.Link.Failed)?.rows?.get(service)
            when {
                linkDetail != null -> ServiceRow(
                    service = service,
                    role = service.roleShort,
                    detail = linkDetail,
                    compact = compact,
                    trailing = { FailedGlyph() },
                )
                // While linking runs, every installed service shows a spinner, whatever its
                // install state. Ready services get the library wording.
                link is StackSetupModel.Link.Running -> ServiceRow(
                    service = service,
                    role = service.roleShort,
                    detail = if (ready) "Adding your libraries" else "Connecting to the others",
                    compact = compact,
                    trailing = { Spinner() },
                )
                else -> ServiceRow(
                    service = service,
                    role = service.roleShort,
                    detail = when {
                        // Ready takes priority over the link result, so a Ready service shows
                        // "Running" even after linking is Done.
                        ready -> "Running"
                        link is StackSetupModel.Link.Done -> "Running and connected"
                        // Reached only when this service has no failure row, so the failure
                        // belongs to other services and this one still reads as connected.
                        link is StackSetupModel.Link.Failed -> "Running and connected"
                        else -> "Running"
                    },
                    compact = compact,
                    trailing = { MacGlyph(MacGlyphs.checkmarkCircleFill, MacTokens.IconSize.lg, colors.iconSuccess) },
                )
            }
        }
    }
}

@Composable
internal fun FailedGlyph() {
    MacGlyph(OnboardingGlyphs.exclamationTriangleFill, MacTokens.IconSize.lg, OnboardingSignal.Orange.hue(Mac.colors))
}

/**
 * Indeterminate ring, the same size as the failure glyph and the checkmark, so trailing icons line
 * up.
 */
@Composable
internal fun Spinner() {
    val colors = Mac.colors
    CircularProgressIndicator(
        modifier = Modifier.size(MacTokens.IconSize.lg),
        color = colors.accentFill,
        strokeWidth = MacTokens.Border.thick,
        trackColor = colors.ink(0.15f),
    )
}

/** Determinate fetch ring, sized like [Spinner]. */
@Composable
private fun FetchRing(fraction: Float) {
    val colors = Mac.colors
    CircularProgressIndicator(
        progress = remember<() -> Float>(fraction) { { fraction.coerceIn(0f, 1f) } },
        modifier = Modifier.size(MacTokens.IconSize.lg),
        color = colors.accentFill,
        strokeWidth = MacTokens.Border.thick,
        trackColor = colors.ink(0.15f),
    )
}

/**
 * Services not listed here get a null role.
 */
private val StackService.roleShort: String?
    get() = when (this) {
        StackService.Radarr -> "Movies"
        StackService.Sonarr -> "Shows"
        StackService.Prowlarr -> "Finds releases across sites"
        StackService.QBittorrent -> "Fetches releases"
        StackService.PlexMediaServer -> "Plays your library"
        StackService.Jellyfin -> "Plays your library"
        StackService.FlareSolverr -> "Helps Prowlarr open sites"
        else -> null
    }

@Composable
fun SetupPathPage(model: StackSetupModel) {
    StackPageBody {
        StackHeader(
            title = "Choose Your Setup",
            description = "Install the programs that find your movies and shows, or use ZallaVel on its " +
                "own. You can change this in Settings.",
        )
        RowsCard(rows = listOf(
            { model.PathRow(SetupPath.Express) },
            { model.PathRow(SetupPath.Custom) },
            {
                // Picking this row sets model.path directly. The row shows as selected only while
                // the path is Standalone.
                PathRow(
                    glyph = OnboardingGlyphs.docTextMagnifyingglass,
                    signal = OnboardingSignal.Orange,
                    title = "Standalone",
                    subtitle = "Drop files in and ZallaVel renames them. No other programs.",
                    selected = model.path == SetupPath.Standalone,
                    onClick = { model.path = SetupPath.Standalone },
                )
            },
        ))
    }
}

/** A setup path row is announced as one description, "title: subtitle", plus its selected state. */
private fun SemanticsPropertyReceiver.pathRowDescription(
    title: String, subtitle: String, isSelected: Boolean,
) {
    contentDescription = "$title: $subtitle"
    selected = isSelected
}

@Composable
fun CustomStackPage(model: StackSetupModel) {
    StackPageBody {
        StackHeader(
            title = "Pick Your Programs",
            description = "Choose what to install. You connect the ones you already run next.",
        )
        // Only services in StackService.choosable get a row, one each, in that list's order.
        RowsCard(rows = StackService.choosable.map { service ->
            {
                // The title, detail and picker selection all come from this one choice, so they
                // always agree within a row.
                val choice = model.choice(service)
                // The title reads "Torrent client" only while qBittorrent is set to OwnClient,
                // because the user's own client need not be qBittorrent; every other case shows
                // the service's display name.
                ServiceRow(
                    service = service,
                    title = if (service == StackService.QBittorrent && choice == StackChoice.OwnClient) {
                        "Torrent client"
                    } else service.displayName,
                    detail = customDetail(service, choice),
                    trailing = {
                        val options = buildList {
                            // The picker shows three segments in this order: Install, Use Mine,
                            // Skip. Both kinds of "Use Mine" share one label.
                            add(StackChoice.Install to "Install")
                            // For qBittorrent, "Use Mine" means the user's own torrent client.
                            add((if (service == StackService.QBittorrent) StackChoice.OwnClient
                                 else StackChoice.HaveIt) to "Use Mine")
                            add(StackChoice.Skip to "Skip")
                        }
                        CapsuleSegmentedPicker(
                            options = options,
                            selected = choice,
                            onSelect = { model.choose(service, it) },
                            width = OnboardingTokens.stackPicker,
                        )
                    },
                )
            }
        })
    }
}

/** Review row for a service to install, showing the state of its release lookup. */
@Composable
private fun ReviewLookupRow(model: StackSetupModel, service: StackService, compact: Boolean, colors: MacPalette) {
    // The lookup has three states. Checking shows a spinner, and Found shows "version · size" in
    // place of the spinner. Failed swaps the role for the error message in red and has no trailing
    // content.
    when (val lookup = model.lookup(service)) {
        StackSetupModel.Lookup.Checking -> ServiceRow(
            service = service,
            detail = service.role,
            compact = compact,
            trailing = { CircularProgressIndicator() },
        )
        is StackSetupModel.Lookup.Found -> ServiceRow(
            service = service,
            detail = service.role,
            compact = compact,
            trailing = {
                Text(
                    lookup.release.version.versionLabel() + " \u00b7 " + lookup.release.size.megabytes(),
                    color = colors.ink(0.75f),
                    style = OnboardingType.callout,
                )
            },
        )
        is StackSetupModel.Lookup.Failed -> ServiceRow(
            service = service,
            detail = lookup.message,
            detailColor = OnboardingSignal.Red.text(colors),
            compact = compact,
        )
    }
}

/** Review row for a service already present on this PC. */
@Composable
private fun ReviewExistingRow(service: StackService, compact: Boolean) {
    // There is no trailing content here, because nothing is looked up or downloaded for a copy
    // that is already present.
    ServiceRow(
        service = service,
        detail = "Already on this PC, so ZallaVel uses that copy.",
        compact = compact,
    )
}

@Composable
private fun ColumnScope.stackReviewContent(
    count: Int,
    model: StackSetupModel,
    colors: MacPalette,
) {
    // Singular title only for exactly one program.
    val title = if (count == 1) "Install 1 Program" else "Install $count Programs"
    // The cast to Found holds only because allResolved is checked first; with any unresolved
    // lookup the size is left out. Each size is rounded before summing, so the total can differ
    // from rounding the summed bytes.
    val description = if (model.allResolved) {
        val megabytes = model.toInstall.sumOf { s ->
            (model.lookup(s) as StackSetupModel.Lookup.Found).release.size.roundedMegabytes()
        }
        "$megabytes MB, free, each from its developer's official release."
    } else {
        "Free, each from its developer's official release."
    }
    StackHeader(title, description)
    // Five or more rows in total, counting both lists (e.g. 3 to install plus 2 already here),
    // switch the card to compact rows and tighter padding.
    val dense = model.toInstall.size + model.alreadyHere.size >= 5
    val pad = if (dense) MacTokens.Spacing.xsPlus else MacTokens.Spacing.mdPlus
    // One card: the programs still to install, then the ones already here.
    RowsCard(
        rows = model.toInstall.map<StackService, @Composable () -> Unit> { s -> { ReviewLookupRow(model, s, dense, colors) } } +
            model.alreadyHere.map<StackService, @Composable () -> Unit> { s -> { ReviewExistingRow(s, dense) } },
        rowPadding = pad,
    )
    // Prowlarr counts whether it is being installed or is already here.
    val hasProwlarr = StackService.Prowlarr in model.toInstall || StackService.Prowlarr in model.alreadyHere
    Text(
        text = buildString {
            append(
                if (hasProwlarr) "You add Prowlarr's search sites later. Use only ones legal where you live."
                else "Use only search sites that are legal where you live.",
            )
            // Appended after either sentence, so Arm PCs see both notes.
            if (StackSetupModel.isArmPc()) append(" On this Arm PC they run through Windows' x64 emulation.")
        },
        modifier = Modifier.widthIn(max = OnboardingTokens.stackColumn).fillMaxWidth()
            .padding(top = MacTokens.Spacing.xsPlus, bottom = MacTokens.Spacing.sm),
        style = OnboardingType.callout,
        color = colors.ink(0.75f),
    )
    if (model.asksMediaServer) MediaServerChoice(model)
    // This scope lives as long as the page, so the retried lookups outlive the Try Again button,
    // which leaves as soon as they stop being failed.
    val scope = rememberCoroutineScope()
    // Any failed lookup offers a retry.
    if (model.toInstall.any { model.lookup(it) is StackSetupModel.Lookup.Failed }) {
        SolidButton(label = "Try Again", onClick = { model.retryFailed(scope) }, modifier = Modifier.padding(top = MacTokens.Spacing.md))
    }
}

/** One progress-page row: the service's download state, then its install once the download is verified. */
@Composable
private fun progressServiceRow(
    model: StackSetupModel,
    service: StackService,
    compact: Boolean,
    sharedError: String?,
    colors: MacPalette,
) {
    // Held in a local val so the when branches can smart-cast it and read received, total and
    // message.
    val fetch = model.fetch(service)
    // A failure whose message equals sharedError shows a short "Didn't download" instead of
    // repeating the shared text on every row.
    when (fetch) {
        StackSetupModel.Fetch.Waiting -> ServiceRow(
            service,
            role = service.roleShort,
            detail = "Waiting",
            compact = compact,
        ) { Spacer(Modifier.size(MacTokens.IconSize.lg)) }
        is StackSetupModel.Fetch.Running -> ServiceRow(
            service,
            role = service.roleShort,
            detail = "${fetch.received.megabytes()} of ${fetch.total.megabytes()}",
            compact = compact,
        ) { FetchRing(fetch.fraction) }
        is StackSetupModel.Fetch.Verified -> if (service in model.installable) {
            // Only installable services move on to an install row after verification; the rest
            // stop at "Downloaded".
            InstallRow(service, model.install(service), model.link, compact)
        } else {
            ServiceRow(
                service,
                role = service.roleShort,
                detail = "Downloaded",
                compact = compact,
            ) { MacGlyph(IntegrationGlyphs.checkmarkCircleFill, MacTokens.IconSize.lg, colors.ink(0.8f)) }
        }
        is StackSetupModel.Fetch.Failed -> ServiceRow(
            service,
            role = service.roleShort,
            detail = if (fetch.message == sharedError) "Didn't download" else fetch.message,
            compact = compact,
        ) { Spacer(Modifier.size(MacTokens.IconSize.lg)) }
    }
}

@Composable
private fun ColumnScope.StackProgressPageBody(
    model: StackSetupModel,
    linkFailed: StackSetupModel.Link.Failed?,
    failedNames: String,
    installs: Boolean,
    onlySome: Boolean,
    installedNames: String,
    signIn: StackService?,
    scope: CoroutineScope,
    installer: StackInstallers,
    colors: MacPalette,
) {
    // A failure is reported only once installing has stopped, so a retry in progress shows the
    // progress titles again.
    val failedInstalling = model.installFailed && !model.installing
    // An empty failedNames means no program failed by name, so the failure lies in connecting the
    // programs.
    val linkFailedTitle = failedInstalling && linkFailed != null && failedNames.isEmpty()
    // Branch order matters: failure beats done, done beats connecting, and connecting beats
    // fetching. The message below follows the same order.
    val title = when {
        linkFailedTitle -> "Programs Aren't Connected Yet"
        failedInstalling -> "$failedNames Isn't Set Up Yet"
        model.installDone && installs && onlySome ->
            "$installedNames ${if (model.installable.size == 1) "Is" else "Are"} Set Up"
        model.installDone && installs -> "Programs Set Up"
        model.installDone -> "Programs Ready"
        model.link is StackSetupModel.Link.Running -> "Connecting Your Programs"
        model.fetchDone -> "Setting Up Your Programs"
        else -> "Getting Your Programs"
    }
    val message = when {
        linkFailedTitle -> linkFailed?.message.orEmpty()
        failedInstalling ->
            "Choose Try Again, then Yes when Windows asks for permission."
        model.installDone && installs && onlySome ->
            "$installedNames ${if (model.installable.size == 1) "is" else "are"} installed and running. " +
                "The rest are ready to set up."
        model.installDone && installs ->
            signIn?.let {
                "All ${model.installable.size} are running. ${it.displayName} connects when you sign in " +
                    "after choosing your folders."
            } ?: "Each one is running and connected to the others."
        model.installDone -> "Each one is ready to set up."
        model.link is StackSetupModel.Link.Running ->
            "Linking each program to the others. About 2 minutes left."
        // Once any program reaches the Installing stage, the user is warned about the permission
        // prompt.
        model.fetchDone -> if (model.installable.any {
                (model.install(it) as? StackSetupModel.Install.Running)?.stage ==
                    ArrInstaller.Stage.Installing
            }) "Windows asks once for permission to install each one."
        else "Starting each program. This takes a minute."
        // This branch is reached only before fetching finishes. The estimate scales with the
        // number of installable programs.
        installs ->
            "Setting up each program. About " +
                "${StackSetupModel.setupMinutes(model.installable.size)} minutes left, time for a coffee."
        else -> "This takes a minute or two."
    }
    StackHeader(title, message)

    // At five or more rows, the card switches to tighter padding.
    val compact = model.toInstall.size >= 5
    // A download failure reason shared by more than one program is shown once, below the card.
    val rowPadding = if (compact) MacTokens.Spacing.sm else MacTokens.Spacing.mdPlus
    // This is one message repeated by at least two failed fetches. For messages [A, A, B] it is A,
    // and it is null when no message repeats.
    val sharedReason = model.toInstall
        .mapNotNull { (model.fetch(it) as? StackSetupModel.Fetch.Failed)?.message }
        .groupingBy { it }
        .eachCount()
        .filterValues { it > 1 }
        .keys
        .firstOrNull()
    RowsCard(
        rowPadding = rowPadding,
        rows = model.toInstall.map { service ->
            @Composable { progressServiceRow(model, service, compact, sharedReason, colors) }
        },
    )
    // Only one Try Again button is shown, and a fetch failure takes precedence over an install
    // failure.
    if (model.fetchFailed) {
        if (sharedReason != null) {
            Text(
                text = sharedReason,
                style = OnboardingType.callout, textAlign = TextAlign.Center,
                color = colors.ink(0.75f),
                modifier = Modifier.padding(top = MacTokens.Spacing.md),
            )
        }
        // The remember keys keep the click lambda stable across recompositions until model or
        // scope changes.
        SolidButton(
            label = "Try Again",
            onClick = remember(model, scope) { { model.retryFailed(scope) } },
            modifier = Modifier.padding(top = MacTokens.Spacing.md),
        )
    } else if (model.installFailed && !model.installing) {
        SolidButton(
            label = "Try Again",
            onClick = remember(model, scope, installer) { {
                model.retryInstall(scope, installer)
            } },
            modifier = Modifier.padding(top = MacTokens.Spacing.md),
        )
    }
}

@Composable
private fun RowScope.InstallRowCheckmark(colors: MacPalette) {
    MacGlyph(
        IntegrationGlyphs.checkmarkCircleFill, MacTokens.IconSize.lg,
        colors.ink(0.8f),
    )
}

/**
 * This uses the same glyph as InstallRowCheckmark, but in the success colour instead of the
 * neutral ink.
 */
@Composable
private fun RowScope.InstallRowSuccessCheckmark(colors: MacPalette) {
    MacGlyph(
        IntegrationGlyphs.checkmarkCircleFill, MacTokens.IconSize.lg,
        colors.iconSuccess,
    )
}

/** The row for one setup path: what it does, and whether it is the one chosen. */
@Composable
private fun StackSetupModel.PathRow(path: SetupPath) {
    val (glyph, signal, copy) = when (path) {
        SetupPath.Express -> Triple(
            OnboardingGlyphs.arrowDownCircleFill,
            OnboardingSignal.Blue,
            "Install for Me" to "Installs Radarr, Sonarr, Prowlarr and qBittorrent, and a media server if " +
                "this PC has none, all connected to each other.",
        )
        SetupPath.Custom -> Triple(
            OnboardingGlyphs.linkCircleFill,
            OnboardingSignal.Purple,
            "Pick My Programs" to "Choose what to install, and connect the programs you already run.",
        )
        SetupPath.Standalone -> Triple(
            OnboardingGlyphs.docTextMagnifyingglass,
            OnboardingSignal.Orange,
            "Standalone" to "Drop files in and ZallaVel renames them. No other programs.",
        )
    }
    PathRow(
        glyph = glyph,
        signal = signal,
        title = copy.first,
        subtitle = copy.second,
        badge = if (path == SetupPath.Express) "Recommended" else null,
        selected = this.path == path,
        onClick = { this.path = path },
    )
}

/** The washed, rounded background of an onboarding card. */
private fun Modifier.onboardingCard(colors: MacPalette): Modifier =
    background(colors.wash(OnboardingTokens.card), RoundedCornerShape(MacTokens.Corner.md))

/** The hairline between two rows of an onboarding card. */
@Composable
private fun OnboardingDivider() {
    Box(Modifier.fillMaxWidth().height(MacTokens.Border.base).background(Mac.colors.ink(0.15f)))
}

/**
 * The programs the person said they already run: each is looked for on this PC and connected
 * ([ExpressSetupOrchestrator.detectSingle]). One that can't be found asks for its address and API
 * key ([ServiceForm]), tests them and saves the connection.
 */
@Composable
internal fun ConnectServicesPage(
    orchestrator: ExpressSetupOrchestrator,
    services: List<ExpressSetupOrchestrator.Service>,
    arr: ArrUiDeps,
    store: SettingsStore,
) {
    val scope = rememberCoroutineScope()
    val forms = remember { ExpressSetupOrchestrator.Service.entries.associateWith { ServiceForm() } }
    // A service already connected on an earlier visit is not looked for again.
    LaunchedEffect(services) {
        for (service in services) if (!orchestrator.state(service).isSuccess) orchestrator.detectSingle(service)
    }
    StackPageBody {
        StackHeader(
            title = "Connect Your Programs",
            description = "ZallaVel looks for them on this PC and connects them with their own API key.",
        )
        RowsCard(rows = services.map { service ->
            { ConnectRow(orchestrator, service, forms.getValue(service), arr, store, scope) }
        })
    }
}

/** One program on the connect page: where finding it stands and, when it wasn't found, the form. */
@Composable
private fun ConnectRow(
    orchestrator: ExpressSetupOrchestrator,
    service: ExpressSetupOrchestrator.Service,
    form: ServiceForm,
    arr: ArrUiDeps,
    store: SettingsStore,
    scope: CoroutineScope,
) {
    val colors = Mac.colors
    val state = orchestrator.state(service)
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
        ServiceRow(
            service = StackService.valueOf(service.name),
            detail = when (state) {
                ExpressSetupOrchestrator.State.Idle, ExpressSetupOrchestrator.State.Detecting -> "Looking for it on this PC"
                ExpressSetupOrchestrator.State.Configuring -> "Connecting"
                is ExpressSetupOrchestrator.State.Success -> "Connected at ${state.serverURL.removePrefix("http://")}"
                is ExpressSetupOrchestrator.State.Failed -> state.message
                ExpressSetupOrchestrator.State.Skipped -> "Skipped. Connect it anytime in Settings."
            },
            detailColor = if (state is ExpressSetupOrchestrator.State.Failed) OnboardingSignal.Red.text(colors) else null,
            trailing = {
                when (state) {
                    is ExpressSetupOrchestrator.State.Success ->
                        MacGlyph(IntegrationGlyphs.checkmarkCircleFill, MacTokens.IconSize.lg, colors.iconSuccess)
                    is ExpressSetupOrchestrator.State.Failed, ExpressSetupOrchestrator.State.Skipped -> Unit
                    else -> Spinner()
                }
            },
        )
        if (state is ExpressSetupOrchestrator.State.Failed) {
            ConnectField(form.address, { form.address = it }, "Address, e.g. http://localhost:${service.defaultPort}")
            ConnectField(form.apiKey, { form.apiKey = it }, "API key, from ${service.displayName}'s Settings → General")
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SolidButton(
                    label = "Connect",
                    onClick = { connect(service, form, orchestrator, arr, store, scope) },
                    size = SolidButtonSize.Compact,
                    enabled = !form.isTesting && form.apiKey.isNotBlank(),
                )
                if (form.isTesting) OnboardingSpinner(OnboardingTokens.smallSpinner)
            }
            form.testError?.let { Text(it, color = colors.errorText, style = OnboardingType.callout) }
        }
    }
}

/** Tests the address and key typed for [service] and, when the program answers, saves them. */
private fun connect(
    service: ExpressSetupOrchestrator.Service,
    form: ServiceForm,
    orchestrator: ExpressSetupOrchestrator,
    arr: ArrUiDeps,
    store: SettingsStore,
    scope: CoroutineScope,
) {
    // An empty address means the program's usual one on this PC.
    val url = form.address.trim().trimEnd('/').ifEmpty { "http://localhost:${service.defaultPort}" }
    val key = form.apiKey.trim()
    form.isTesting = true
    form.testError = null
    scope.launch {
        try {
            val api = if (service == ExpressSetupOrchestrator.Service.Radarr) arr.radarr else arr.sonarr
            if (api.testConnection(url, key)) {
                saveArrConnection(service, url, key, false, arr, store)
                orchestrator.setState(service, ExpressSetupOrchestrator.State.Success(url))
            } else {
                form.testError = "That address doesn't answer as ${service.displayName}."
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            form.testError = "${service.displayName} didn't accept that: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            form.isTesting = false
        }
    }
}

/** A one-line text field in the onboarding style, with [placeholder] while it is empty. */
@Composable
private fun ConnectField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = OnboardingType.body.copy(color = colors.primaryText),
        cursorBrush = SolidColor(colors.primaryText),
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.inputFieldBackground, shape)
            .border(MacTokens.Border.base, colors.fieldEdge(0.1f), shape)
            .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xsPlus),
        decorationBox = { field ->
            Box {
                if (value.isEmpty()) Text(placeholder, color = colors.placeholder, style = OnboardingType.body)
                field()
            }
        },
    )
}

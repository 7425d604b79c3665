package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.settings.CapsuleSegmentedPicker
import ai.zallavel.desktop.stack.SetupPath
import ai.zallavel.desktop.stack.StackChoice
import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.stack.StackSetupModel
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected

@Composable
fun SetupPathPage(model: StackSetupModel) {
    StackPageBody {
        StackHeader(
            title = "Choose Your Setup",
            description = "Install the programs that find your movies and shows, or use ZallaVel on its " +
                "own. You can change this in Settings.",
        )
        RowsCard(rows = listOf(
            { model.PathRow(SetupPath.Installer) },
            { model.PathRow(SetupPath.ExistingServices) },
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
                            selection = choice,
                            onSelect = { model.choose(service, it) },
                            weightFraction = OnboardingTokens.stackPicker,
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

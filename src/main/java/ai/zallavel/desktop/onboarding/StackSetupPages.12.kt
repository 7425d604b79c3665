package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.integrations.IntegrationGlyphs
import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.stack.StackSetupModel
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

// The review page's content and the service rows shown on the progress page.
//
// Declared elsewhere in this file:
//   @Composable private fun StackHeader(title: String, description: String)
//   @Composable private fun RowsCard(modifier: Modifier = Modifier, rowPadding: Dp, rows: List<@Composable () -> Unit>)
//   @Composable private fun ServiceRow(service, title, role, detail, detailColor, compact, trailing: @Composable RowScope.() -> Unit)
//   @Composable private fun MediaServerChoice(model: StackSetupModel)
//   private fun Long.roundedMegabytes(): Long
//   private fun Long.megabytes(): String
//   @Composable private fun InstallRow(service: StackService, install: StackSetupModel.Install, link: StackSetupModel.Link, compact: Boolean)
//   @Composable private fun FetchRing(fraction: Float)
//   private val StackService.roleShort: String
//   @Composable private fun reviewInstallRow(model: StackSetupModel, service: StackService, compact: Boolean, colors: MacPalette)
//   @Composable private fun reviewAlreadyRow(service: StackService, compact: Boolean)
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
        rows = model.toInstall.map<StackService, @Composable () -> Unit> { s -> { reviewInstallRow(model, s, dense, colors) } } +
            model.alreadyHere.map<StackService, @Composable () -> Unit> { s -> { reviewAlreadyRow(s, dense) } },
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
            if (StackSetupModel.isArmPc) append(" On this Arm PC they run through Windows' x64 emulation.")
        },
        modifier = Modifier.widthIn(max = OnboardingTokens.stackColumn).fillMaxWidth()
            .padding(top = MacTokens.Spacing.xsPlus, bottom = MacTokens.Spacing.sm),
        style = OnboardingType.callout,
        color = colors.ink(0.75f),
    )
    if (model.asksMediaServer) MediaServerChoice(model)
    // Any failed lookup offers a retry.
    if (model.toInstall.any { model.lookup(it) is StackSetupModel.Lookup.Failed }) {
        // This scope is cancelled when this branch leaves composition.
        val scope = rememberCoroutineScope()
        SolidButton(text = "Try Again", onClick = { model.retryFailed(scope) }, modifier = Modifier.padding(top = MacTokens.Spacing.md))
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

package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.integrations.IntegrationGlyphs
import ai.zallavel.desktop.stack.ArrInstaller
import ai.zallavel.desktop.stack.StackInstallers
import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.stack.StackSetupModel
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.CoroutineScope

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
            @Composable { serviceRowContent(model, service, compact, sharedReason, colors) }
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

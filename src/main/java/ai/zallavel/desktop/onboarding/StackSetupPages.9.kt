package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.stack.StackInstallers
import ai.zallavel.desktop.stack.StackSetupModel
import ai.zallavel.desktop.theme.Mac
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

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
    val installedNames = model.installable.joinToString(" and ", transform = ::progressNameOf)
    // True when fewer items can be installed than were requested.
    val onlySome = model.installable.size < model.toInstall.size
    val failedNames = model.installable
        .filter { model.install(it) is StackSetupModel.Install.Failed }
        .joinToString(" and ", transform = ::failedNameOf)
    val linkFailed = model.link as? StackSetupModel.Link.Failed
    // Null when no item is Ready.
    val signIn = model.installable.firstOrNull { model.install(it) is StackSetupModel.Install.Ready }

    StackPageBody {
        stackProgressContent(model, linkFailed, failedNames, installs, onlySome, installedNames, signIn, scope, installer, colors)
    }
}

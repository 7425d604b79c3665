package ai.zallavel.desktop

import androidx.compose.ui.window.ApplicationScope

// Quits the whole application via the scope's exitApplication.
private class MainHideOrQuitExit(scope: ApplicationScope) : () -> Unit by scope::exitApplication

package ai.zallavel.desktop

import ai.zallavel.desktop.shell.roundWindowCorners

import androidx.compose.ui.window.FrameWindowScope

/** Rounds the window's corners through [roundWindowCorners]. */
internal fun FrameWindowScope.roundCorners() { roundWindowCorners(window) }

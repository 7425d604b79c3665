package ai.zallavel.desktop.integrations

import androidx.compose.runtime.Composable

/**
 * A top-level val builds this text lambda once and shares it.
 */
internal val seedersInfoContent: @Composable () -> Unit = {
    ArrInfoLinkText("Everyone who has the whole of a torrent release and is passing it on, known as its seeders. Releases from Usenet are never skipped by this setting.")
}

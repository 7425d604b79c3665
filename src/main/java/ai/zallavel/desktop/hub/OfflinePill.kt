package ai.zallavel.desktop.hub

/** A small status pill: its text and whether it concerns the internet connection ([isInternet]). */
data class OfflinePill(val text: String, val isInternet: Boolean)

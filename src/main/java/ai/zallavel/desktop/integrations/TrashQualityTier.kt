package ai.zallavel.desktop.integrations

enum class TrashQualityTier(val raw: String) {
    HD_720P("HD 720p"),
    HD_1080P("HD 1080p (Recommended)"),
    UHD_4K("UHD 4K"),
    ANY("Any Quality");

    val description: String
        get() = when (this) {
            HD_720P -> "Standard HD quality, smaller file sizes"
            HD_1080P -> "Full HD quality, best balance of quality and size"
            UHD_4K -> "4K Ultra HD, requires significant storage"
            ANY -> "Accept any available quality"
        }

    val profileKeywords: List<String>
        get() = when (this) {
            HD_720P -> listOf("720p", "hd-720p")
            HD_1080P -> listOf("1080p", "hd-1080p", "hd - 1080p")
            UHD_4K -> listOf("4k", "2160p", "ultra-hd", "uhd")
            ANY -> listOf("any")
        }

    /**
     * Every tier except UHD_4K, including ANY and HD_720P, uses the HD profile file.
     */
    val radarrProfileFile: String
        get() = if (this == UHD_4K) "uhd-bluray-web" else "hd-bluray-web"

    val sonarrProfileFile: String
        get() = if (this == UHD_4K) "web-2160p" else "web-1080p"

    companion object {
        /**
         * Matches the display label exactly, so renaming a raw label stops stored values from
         * resolving. Returns null for null or unknown input.
         */
        fun of(raw: String?): TrashQualityTier? = entries.firstOrNull { it.raw == raw }
    }
}

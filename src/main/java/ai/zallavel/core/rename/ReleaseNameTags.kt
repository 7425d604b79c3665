package ai.zallavel.core.rename

/**
 * The release tags a file name carries, in the spelling the filename tokens print
 * (`{Resolution}`, `{Source}`, `{Quality}`, `{Video Codec}`, `{Audio Codec}`). Null when the name
 * has no such tag.
 */
data class ReleaseNameTags(
    val resolution: String? = null,
    val source: String? = null,
    /** Remux and dynamic range, space-separated in a fixed order: "Remux HDR DV". */
    val quality: String? = null,
    val videoCodec: String? = null,
    /** Codec, then channels and Atmos when named: "DDP 5.1", "TrueHD Atmos". */
    val audioCodec: String? = null,
) {
    companion object {
        /**
         * Reads the tags of a release name such as "Show.S01E01.1080p.WEB-DL.DDP5.1.H.264-GRP".
         * Case is ignored and a tag must stand alone (not inside a longer word). The first match
         * in each list wins, so the lists run from the most specific spelling to the plainest.
         */
        fun parse(releaseName: String): ReleaseNameTags {
            val name = releaseName.replace('_', ' ')
            val quality = listOfNotNull(
                first(name, REMUX),
                first(name, HDR),
                first(name, DOLBY_VISION),
            ).joinToString(" ").ifEmpty { null }
            return ReleaseNameTags(
                resolution = first(name, RESOLUTIONS),
                source = first(name, SOURCES),
                quality = quality,
                videoCodec = first(name, VIDEO_CODECS),
                audioCodec = audio(name),
            )
        }

        private fun audio(name: String): String? {
            for ((pattern, codec) in AUDIO_CODECS) {
                val match = pattern.find(name) ?: continue
                val channels = CHANNELS.find(name, match.range.last + 1)
                    ?.takeIf { it.range.first == match.range.last + 1 }
                    ?.let { "${it.groupValues[1]}.${it.groupValues[2]}" }
                val atmos = ATMOS.containsMatchIn(name)
                return listOfNotNull(codec, channels, "Atmos".takeIf { atmos }).joinToString(" ")
            }
            return null
        }

        private fun first(name: String, table: List<Pair<Regex, String>>): String? =
            table.firstOrNull { it.first.containsMatchIn(name) }?.second

        /** A tag bounded by anything that is not a letter or digit. */
        private fun tag(pattern: String) = Regex("(?<![A-Za-z0-9])(?:$pattern)(?![A-Za-z0-9])", RegexOption.IGNORE_CASE)

        private val RESOLUTIONS = listOf(
            tag("2160p|4k|uhd") to "2160p",
            tag("1080p") to "1080p",
            tag("1080i") to "1080i",
            tag("720p") to "720p",
            tag("576p") to "576p",
            tag("480p") to "480p",
        )
        private val SOURCES = listOf(
            tag("blu-?ray|bd-?rip|br-?rip|bd-?remux") to "BluRay",
            tag("web-?dl|web dl") to "WEB-DL",
            tag("web-?rip") to "WEBRip",
            tag("hdtv") to "HDTV",
            tag("dvd-?rip|dvd") to "DVD",
            tag("web") to "WEB",
        )
        private val REMUX = listOf(tag("remux|bd-?remux") to "Remux")
        private val HDR = listOf(
            tag("hdr10\\+|hdr10plus") to "HDR10+",
            tag("hdr10") to "HDR10",
            tag("hdr") to "HDR",
        )
        private val DOLBY_VISION = listOf(tag("dv|dovi|dolby[ .]?vision") to "DV")
        private val VIDEO_CODECS = listOf(
            tag("x265") to "x265",
            tag("x264") to "x264",
            tag("h[ .]?265|hevc") to "HEVC",
            tag("h[ .]?264|avc") to "H.264",
            tag("av1") to "AV1",
            tag("vc-?1") to "VC-1",
            tag("xvid") to "XviD",
        )

        /** Codecs may run straight into their channel count ("DDP5.1"), so only their start is bounded. */
        private fun codec(pattern: String) = Regex("(?<![A-Za-z0-9])(?:$pattern)(?![A-Za-z])", RegexOption.IGNORE_CASE)

        private val AUDIO_CODECS = listOf(
            codec("truehd") to "TrueHD",
            codec("dts-?hd[ .-]?ma") to "DTS-HD MA",
            codec("dts-?x") to "DTS-X",
            codec("dts") to "DTS",
            codec("ddp|dd\\+|e-?ac-?3") to "DDP",
            codec("dd|ac-?3") to "DD",
            codec("aac") to "AAC",
            codec("flac") to "FLAC",
            codec("opus") to "Opus",
            codec("mp3") to "MP3",
        )

        /** "5.1", "5 1", "2.0" right after the codec, with or without a separator. */
        private val CHANNELS = Regex("[ .]?([1-9])[ .]([0-2])(?![0-9])")
        private val ATMOS = tag("atmos")
    }
}

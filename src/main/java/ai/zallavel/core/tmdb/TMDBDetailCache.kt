package ai.zallavel.core.tmdb

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * The last details read of each title, one file each in [directory], so a detail page shows them
 * at once (and while offline) before the fresh read lands. An unreadable file counts as missing.
 */
class TMDBDetailCache(private val directory: File) {

    fun movie(id: Int): TMDBMovieDetails? = read("movie-$id") as? TMDBMovieDetails

    fun tv(id: Int): TMDBTVDetails? = read("tv-$id") as? TMDBTVDetails

    fun store(details: TMDBMovieDetails) = write("movie-${details.id}", details)

    fun store(details: TMDBTVDetails) = write("tv-${details.id}", details)

    private fun read(key: String): Any? = synchronized(this) {
        val file = File(directory, "$key.bin")
        if (!file.exists()) return null
        runCatching { ObjectInputStream(file.inputStream().buffered()).use { it.readObject() } }.getOrNull()
    }

    private fun write(key: String, value: Serializable) = synchronized(this) {
        runCatching {
            directory.mkdirs()
            val partial = File(directory, "$key.bin.part")
            ObjectOutputStream(partial.outputStream().buffered()).use { it.writeObject(value) }
            partial.renameTo(File(directory, "$key.bin")) || run {
                File(directory, "$key.bin").delete()
                partial.renameTo(File(directory, "$key.bin"))
            }
        }
        Unit
    }
}

package ai.zallavel.desktop.stack

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.MediaHttp
import java.io.File
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Opens the firewall for a media server once it has an owner. A rule that still has to be opened
 * waits as a file in [dir], and [watch] opens it once the service has an account.
 */
class MediaServerFirewall(
  private val dir: File,
  private val elevated: ElevatedInstaller,
  private val hasOwner: suspend (StackService) -> Boolean,
) {
  enum class Outcome {
    /** Already open, or nothing was ever held closed for us. */
    NotPending,

    /** Reachable only here so far: the service has no owner for the rule to meet. */
    NoOwnerYet,

    Opened,

    /** UAC refused. The pending mark is dropped, so no later launch asks again. */
    Declined,

    /** The app couldn't get as far as asking; the mark stays for a later launch. */
    Failed,

    /** This launch already asked once. */
    AlreadyAsked,
  }

  /**
   * Lives in memory only and is read and written under [running], so it resets each launch.
   */
  private val asked = mutableSetOf<StackService>()
  /**
   * Serializes [watch] passes and direct calls, so one service never gets two UAC prompts at once;
   * the lock stays held while the prompt is open.
   */
  private val running = Mutex()
  private var watching: Job? = null

  fun isPending(service: StackService): Boolean = mark(dir, service).isFile

  /** One pass for one service. A failure keeps it pending; a decline clears the mark. */
  suspend fun openIfOwned(service: StackService): Outcome = running.withLock {
    if (!isPending(service)) return Outcome.NotPending
    // Per launch, not forever: the marker survives, and so does the next boot's question.
    if (service in asked) return Outcome.AlreadyAsked
    // The owner check comes before UAC; an error while checking counts as no owner yet.
    val owned =
      try {
        hasOwner(service)
      } catch (e: CancellationException) {
        // Rethrown so cancelling the watch scope stops the pass instead of reading as no owner.
        throw e
      } catch (e: Exception) {
        false
      }
    if (!owned) return Outcome.NoOwnerYet
    // Marked before installing, so a Failed result is also not retried this launch; the kept mark
    // waits for the next one.
    asked += service
    // The elevated run is a plain call, so it goes to Dispatchers.IO to keep the caller's thread
    // free.
    return when (val installed = withContext(Dispatchers.IO) { installFirewall(service) }) {
      ElevatedInstaller.Outcome.Done -> {
        mark(dir, service).delete()
        AppLogger.info(
          "[StackSetup] ${service.displayName} has an owner, so " +
            "the home network can reach it now",
        )
        Outcome.Opened
      }
      ElevatedInstaller.Outcome.Declined -> {
        // Decline is final: the mark goes, so the prompt isn't shown again.
        mark(dir, service).delete()
        AppLogger.info(
          "[StackSetup] Windows didn't allow the firewall rule, so ${service.displayName} " +
            "answers on this PC only",
        )
        Outcome.Declined
      }
      is ElevatedInstaller.Outcome.Failed -> {
        AppLogger.warning(
          "[StackSetup] ${service.displayName} firewall rule: ${installed.message}",
        )
        Outcome.Failed
      }
    }
  }

  /** Checks every media server once per [every] for as long as [scope] lives. */
  fun watch(scope: CoroutineScope, every: Duration = WATCH_EVERY) {
    // A live loop makes this a no-op; a finished or cancelled one lets a new loop start.
    if (watching?.isActive == true) return
    watching =
      scope.launch {
        while (true) {
          for (service in StackService.mediaServers) openIfOwned(service)
          delay(every)
        }
      }
  }

  private fun installFirewall(service: StackService): ElevatedInstaller.Outcome =
    try {
      elevated.run(
        listOf(ArrSteps.firewall(service, ArrInstaller.defaultPort(service))),
        "firewall-${service.name.lowercase()}",
      )
    } catch (e: IOException) {
      // Windows PowerShell itself couldn't be started, so this is unresolved, not declined:
      // nobody said no to anything. Keep the file for next launch.
      ElevatedInstaller.Outcome.Failed(
        "Windows PowerShell couldn't be started: ${e.message}",
        emptyList(),
        true,
      )
    }

  companion object {
    /** Time between two passes of [watch]. */
    private val WATCH_EVERY = 5.seconds

    fun folder(root: File): File = File(root, "firewall")

    /**
     * Only the file's existence counts; Jellyfin gives "pending-jellyfin".
     */
    private fun mark(dir: File, service: StackService): File =
      File(dir, "pending-${service.name.lowercase()}")

    fun markPending(dir: File, service: StackService): Boolean =
      try {
        dir.mkdirs()
        // Empty on purpose: [isPending] only checks that the file exists.
        mark(dir, service).writeText("")
        true
      } catch (e: IOException) {
        // A lost mark means the rule never comes; worth a log line, nothing more.
        AppLogger.error(
          "[StackSetup] Could not note that ${service.displayName} " +
            "still needs its firewall rule: ${e.message}",
        )
        false
      }

    /** Whether the service has an owner: a Jellyfin account or a claimed Plex server. */
    fun ownerCheck(http: MediaHttp): suspend (StackService) -> Boolean = { service ->
      when (service) {
        // Services other than these two never count as owned, so their marks stay pending.
        StackService.Jellyfin -> JellyfinFirstRun(http).hasAccount()
        StackService.PlexMediaServer -> PlexLocalClaim(http).isClaimed()
        else -> false
      }
    }
  }
}

package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.AudioHealthCheck
import ai.zallavel.core.rename.AudioHealthCheckSeam
import ai.zallavel.core.rename.AudioHealthVerdict
import java.io.File

/**
 * [AudioHealthCheckSeam] adapter. Thin delegate to [AudioHealthCheck.evaluate],
 * translating its verdict into an [AudioHealthVerdict].
 */
internal class AudioHealthSeamAdapter : AudioHealthCheckSeam {
    override suspend fun evaluate(fileURL: File): AudioHealthVerdict {
        val result = AudioHealthCheck.evaluate(fileURL)
        // With no else branch, a new Verdict case will not compile until it is mapped here.
        return when (result) {
            is AudioHealthCheck.Verdict.Healthy -> AudioHealthVerdict.Healthy(result.peak)
            // These two verdicts carry no data, so they map to plain objects.
            AudioHealthCheck.Verdict.NoAudioTrack -> AudioHealthVerdict.NoAudioTrack
            AudioHealthCheck.Verdict.Undecodable -> AudioHealthVerdict.Undecodable
            is AudioHealthCheck.Verdict.Silent -> AudioHealthVerdict.Silent(result.peak)
            is AudioHealthCheck.Verdict.Inconclusive -> AudioHealthVerdict.Inconclusive(result.reason)
        }
    }
}

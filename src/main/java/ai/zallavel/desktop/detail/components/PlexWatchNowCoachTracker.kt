package ai.zallavel.desktop.detail.components

import ai.zallavel.desktop.pipeline.PipelineUi

object PlexWatchNowCoachTracker {
    private const val key = "OrgoPlexWatchNowCoachCompleted"

    /**
     * Only a stored 1 counts as completed; an absent key reads 0.
     */
    val hasCompletedCoaching: Boolean
        get() = PipelineUi.keyValueStore.getLong(key, 0) == 1L

    fun markCompleted() {
        PipelineUi.keyValueStore.edit().putLong(key, 1).commit()
    }

    fun reset() {
        PipelineUi.keyValueStore.edit().remove(key).commit()
    }
}

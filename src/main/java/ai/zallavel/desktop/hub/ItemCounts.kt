package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.BeforeAfterItem
import ai.zallavel.core.rename.BeforeAfterOutcome
import ai.zallavel.core.rename.ProcessingState

/** Row counts for the status pills: ready = renamed, not yet committed; completed = committed. */
data class ItemCounts(val ready: Int, val completed: Int, val failed: Int, val trashed: Int) {
    companion object {
        /**
         * [ready] counts ready rows whose outcome is renamed. [completed] counts completed rows
         * without a language mismatch, [trashed] counts completed rows flagged with one.
         * [failed] counts rows whose outcome is failed.
         */
        fun of(items: List<BeforeAfterItem>): ItemCounts {
            // An empty list yields all zeros.
            var ready = 0
            var completed = 0
            var failed = 0
            var trashed = 0
            for (item in items) {
                val done = item.state == ProcessingState.completed
                // A ready row whose outcome is not renamed counts nowhere.
                if (item.state == ProcessingState.ready && item.outcome == BeforeAfterOutcome.renamed) {
                    ready++
                }
                // A completed mismatch counts as trashed only, not as completed.
                if (done && item.languageMismatch) {
                    trashed++
                } else if (done) {
                    completed++
                }
                // Checked regardless of state, so a failed row can also count as completed or
                // trashed.
                if (item.outcome == BeforeAfterOutcome.failed) failed++
            }
            return ItemCounts(ready, completed, failed, trashed)
        }
    }
}

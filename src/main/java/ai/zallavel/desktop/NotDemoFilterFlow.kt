package ai.zallavel.desktop

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on only `true` values, and only while the app is not in demo mode.
 */
public class NotDemoFilterFlow(private val source: Flow<Boolean>) : Flow<Boolean> {
    /**
     * A fresh filter wraps each collector, so every collect re-subscribes to the source.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>): Unit = source.collect(NotDemoFilterCollector(collector))
}

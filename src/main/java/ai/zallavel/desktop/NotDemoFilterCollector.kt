package ai.zallavel.desktop

import kotlinx.coroutines.flow.FlowCollector

public class NotDemoFilterCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value == false) return
        // Demo mode is read per value, so toggling it affects later emissions.
        if (DesktopGraph.settingsStore.isDemoMode) return
        downstream.emit(value)
    }
}

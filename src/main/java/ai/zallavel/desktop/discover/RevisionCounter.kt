package ai.zallavel.desktop.discover

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * `CuratedListsSection`'s revision `produceState` collector. Each emission bumps the
 * produced revision value by one.
 */
class RevisionCounter(private val state: ProduceStateScope<Int>) : FlowCollector<Unit> {
	override suspend fun emit(it: Unit) {
		// Flow emissions arrive one at a time, so this read-then-write never interleaves; 3
		// becomes 4.
		state.value = state.value + 1
	}
}

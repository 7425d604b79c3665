package ai.zallavel.desktop.household

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the current roster selection as Compose state. */
class HouseholdSelection {
    /**
     * Starts null; composables reading it recompose whenever it is assigned.
     */
    internal var selection by mutableStateOf<RosterSelection?>(null)
}

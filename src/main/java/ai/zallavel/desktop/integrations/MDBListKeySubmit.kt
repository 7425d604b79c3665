package ai.zallavel.desktop.integrations

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Submits on Return, leaving other keys untouched (returns false so the field
 *  still receives them). */
internal class MDBListKeySubmit(private val onSubmit: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown counts, so one press submits once and not again on release. Both Enter keys
        // qualify.
        val isReturn = event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        if (isReturn) onSubmit()
        return isReturn
    }
}

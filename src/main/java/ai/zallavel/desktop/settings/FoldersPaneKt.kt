package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.DuplicateFileHandlingPolicy
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected

// Animated nested content of an organization setting row, set slightly apart from the row above.
@Composable
private fun AnimatedVisibilityScope.OrganizationSettingRowContent(nested: @Composable () -> Unit) {
    Box(
        modifier = Modifier.padding(top = MacTokens.Spacing.xs),
    ) {
        nested()
    }
}

@Composable
private fun ColumnScope.DuplicateHandlingCardContent(
    policy: DuplicateFileHandlingPolicy,
    onChange: (DuplicateFileHandlingPolicy) -> Unit,
) {
    SettingsCardTitle("Duplicate Handling", FoldersGlyphs.rectangleOnRectangle)
    Column(
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        PaneNote("What happens when a renamed file conflicts with an existing file.")
        // This xs top padding adds to the column's md spacing, so the picker sits further below
        // the note than the column's other items sit from each other.
        DuplicateFilePolicyPicker(
            policy = policy,
            onChange = onChange,
            modifier = Modifier.padding(top = MacTokens.Spacing.xs),
        )
        AnimatedContent(
            targetState = policy,
            transitionSpec = {
                fadeIn() togetherWith fadeOut()
            },
        ) { currentPolicy ->
        }
    }
}

/**
 * Marks a preset button as selected in the semantics tree, so accessibility services can report
 * which preset is active.
 */
private fun SemanticsPropertyReceiver.presetButtonSemantics(isSelected: Boolean) {
    selected = isSelected
}

/**
 * Reports a policy picker option's selected state to accessibility services, the same way the
 * preset buttons do.
 */
private fun SemanticsPropertyReceiver.duplicateFilePolicyPickerSemantics(isSelected: Boolean) {
    selected = isSelected
}

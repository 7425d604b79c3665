package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Draws the indexer list, choosing between a loading state, an error state,
 * an empty-results state and the list of indexer schemas.
 */
@Composable
private fun IndexerList(
    viewModel: ProwlarrIndexerBrowserViewModel,
    scope: CoroutineScope,
) {
    val colors = Mac.colors
    // Reading loadError into a local lets the error != null branch smart-cast it to a non-null
    // String for Text, which a mutable property read would not allow.
    val error = viewModel.loadError
    // Branch order decides what shows: loading hides any stale error, and an error hides the
    // empty-results message.
    when {
        viewModel.isLoading -> {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = MacTokens.Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spinner(size = BrowserTokens.spinnerRegular)
                Text(
                    text = "Loading indexer definitions from Prowlarr...",
                    color = colors.secondaryText,
                    style = MacType.body,
                )
            }
        }
        error != null -> {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = MacTokens.Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MacGlyph(
                    MacGlyphs.exclamationTriangleFill,
                    size = MacTokens.IconSize.xxl,
                    tint = colors.errorText,
                    contentDescription = "Warning",
                )
                Text(
                    text = error,
                    color = colors.secondaryText,
                    style = MacType.body,
                    textAlign = TextAlign.Center,
                )
                SolidButton(
                    "Retry",
                    onClick = { scope.launch { retryLoad(viewModel) } },
                    kind = SolidButtonKind.Prominent,
                    size = SolidButtonSize.Compact,
                )
            }
        }
        // This checks only the filtered list, so the reset prompt also shows when every schema is
        // filtered out, not just when none loaded.
        viewModel.filteredSchemas.isEmpty() -> {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = MacTokens.Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MacGlyph(
                    MacGlyphs.magnifyingGlass,
                    size = MacTokens.IconSize.xxl,
                    tint = colors.tertiaryText,
                )
                Text(
                    text = "No indexers match your current filters.",
                    color = colors.secondaryText,
                    style = MacType.body,
                )
                // All four filters go back to All so that every loaded schema can match again;
                // nothing is reloaded.
                SolidButton(
                    "Reset Filters",
                    onClick = {
                        viewModel.searchText = ""
                        viewModel.protocolFilter = IndexerProtocolFilter.All
                        viewModel.privacyFilter = IndexerPrivacyFilter.All
                        viewModel.categoryFilter = IndexerCategoryFilter.All
                    },
                    size = SolidButtonSize.Compact,
                )
            }
        }
        else -> {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            ) {
                for (schema in viewModel.filteredSchemas) {
                    // Keying by schema.id keeps each row's composition state with its schema when
                    // filtering removes or reorders rows.
                    key(schema.id) {
                        // The existing, adding and recently-added sets and the add errors are
                        // keyed by definitionName, not by id.
                        val isExisting = schema.definitionName in viewModel.existingDefinitionNames
                        val isAdding = schema.definitionName in viewModel.addingIndexers
                        val isRecentlyAdded = schema.definitionName in viewModel.recentlyAdded
                        // This per-row add error shadows the outer load error, which is always
                        // null in this branch.
                        val error = viewModel.addErrors[schema.definitionName]
                        IndexerSchemaRow(
                            item = schema,
                            isAdded = isExisting,
                            isAdding = isAdding,
                            isRecentlyAdded = isRecentlyAdded,
                            error = error,
                            onAdd = { scope.launch { addIndexer(viewModel, schema) } },
                        )
                    }
                }
            }
        }
    }
}

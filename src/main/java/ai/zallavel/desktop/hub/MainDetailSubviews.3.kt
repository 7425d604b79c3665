package ai.zallavel.desktop.hub

import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

// MARK: - Top bar

/// Top-bar row (`topBar`). Brand block top-left · `Spacer` · conditional
/// `OfflinePill` (hidden when online) · `ScanningChip` ·
/// `Spacer` · trailing search + filter cluster.
///
/// This view owns no state — the search text, the in-flight flag, the
/// offline descriptor and the filter-active flag are passed in; the
/// open-from-here trigger (offline pill) and the search-focus edge are callbacks.
@Composable
fun TopBarView(
  status: StatusInputs,
  /** Offline descriptor; null ⇔ online (pill hidden). */
  offlinePill: OfflinePill?,
  /** A corpus scan is in flight — shows [ScanningChip]. */
  isScanning: Boolean,
  /** Current search query (empty ⇔ not searching). */
  searchText: String,
  onSearchTextChange: (String) -> Unit,
  /** Requester the search well focuses when acquisition fires. */
  searchFocus: FocusRequester,
  /** Fired on the well's focus edge — `true` to expand, `false` to collapse. */
  onSearchFocusChange: (Boolean) -> Unit,
  /** A non-default filter is active. */
  hasActiveFilter: Boolean,
  onToggleFilter: () -> Unit,
  /** "Integrations…" tapped on the offline pill. */
  onOpenIntegrations: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // --- Brand block: "ZallaVel" + StatusChip.
    Row(
      horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
      verticalAlignment = Alignment.Top,
    ) {
      // The title and StatusChip both use alignByBaseline, so their text baselines line up and
      // override the row's Alignment.Top.
      Text(
        text = "ZallaVel",
        style = HubType.title1Bold,
        color = Mac.colors.primaryText,
        maxLines = 1,
        modifier = Modifier.alignByBaseline(),
      )
      StatusChip(status, Modifier.alignByBaseline())
    }
    // This spacer and the one after the scanning chip both take weight 1f, so they split the free
    // width equally. That keeps the offline pill and scanning chip centred between the brand block
    // and the trailing cluster.
    Spacer(Modifier.weight(1f))

    // --- Offline pill (scales and fades in while offline).
    AnimatedVisibility(
      visible = offlinePill != null,
      enter = scaleIn(initialScale = 0.8f) + fadeIn(),
      exit = scaleOut(targetScale = 0.8f) + fadeOut(),
    ) {
      // AnimatedVisibility keeps composing this content while the exit animation runs, and by then
      // offlinePill is already null. The let covers that case by drawing nothing, and it also
      // gives a non-null pill to the view.
      offlinePill?.let { pill ->
        OfflinePillView(pill = pill, onOpenIntegrations = onOpenIntegrations)
      }
    }

    // --- Scanning chip.
    AnimatedVisibility(
      visible = isScanning,
      enter = scaleIn(initialScale = 0.8f) + fadeIn(),
      exit = scaleOut(targetScale = 0.8f) + fadeOut(),
    ) {
      ScanningChip()
    }
    Spacer(Modifier.weight(1f))

    // --- Trailing cluster: search well (fixed track) + filter button.
    // The fixed-width track with end-aligned spacing keeps the cluster
    // pinned to the trailing edge regardless of the filter button's width.
    Row(
      modifier = Modifier.width(HubTokens.Dimension.topBarTrailingWidth),
      horizontalArrangement = Arrangement.spacedBy(
        MacTokens.Spacing.base,
        Alignment.End,
      ),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The search well comes first so that the filter button always takes the trailing edge of
      // the end-packed track.
      SearchWell(
        text = searchText,
        onTextChange = onSearchTextChange,
        focus = searchFocus,
        onFocusChange = onSearchFocusChange,
      )
      FilterButtonView(isFilterOn = hasActiveFilter, onClick = onToggleFilter)
    }
  }
}

package ai.zallavel.desktop.detail.components

import ai.zallavel.desktop.theme.MacColors
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

// shared episode status overlay: shows nothing, the plex badge, or a request badge depending on the
// resolved phase. it takes already-resolved booleans (no store lookups).
@Composable
fun SharedEpisodeStatusOverlay(
	hasAired: Boolean,
	isInPlex: Boolean,
	plexDataLoaded: Boolean,
	isRequesting: Boolean,
	isSearching: Boolean = false,
	isDownloading: Boolean = false,
	isOrganizedWithoutPlex: Boolean = false,
	plexBadge: @Composable () -> Unit,
	onRequest: () -> Unit,
	requestAccentColor: androidx.compose.ui.graphics.Color = MacColors.accent,
	requestTextColor: androidx.compose.ui.graphics.Color = MacColors.white,
	modifier: Modifier = Modifier
) {
	val resolvedPhase = EpisodeOverlayPhase.resolve(
		plexDataLoaded = plexDataLoaded,
		isInPlex = isInPlex,
		hasAired = hasAired,
		isDownloading = isDownloading,
		isSearching = isSearching,
		isRequesting = isRequesting
	)
	// cross-fades only when the phase changes; all Request phases share one content key so a change of
	// request state does not re-run the fade. the badge aligns to the end of the given modifier's box.
	Box(modifier = modifier, contentAlignment = Alignment.CenterEnd) {
		AnimatedContent(
			targetState = resolvedPhase,
			transitionSpec = {
				fadeIn(animationSpec = tween(300)) togetherWith fadeOut(animationSpec = tween(300))
			},
			contentAlignment = Alignment.CenterEnd,
			label = "episodeOverlayPhase",
			contentKey = { if (it is EpisodeOverlayPhase.Request) EpisodeOverlayPhase.Request::class else it }
		) { overlayPhase ->
			when (overlayPhase) {
				// hidden draws nothing, yet the previous badge still fades out through the
				// transition.
				EpisodeOverlayPhase.Hidden -> {
				}
				EpisodeOverlayPhase.Watch -> {
					// the caller supplies the plex badge, so this overlay never looks up plex data
					// itself.
					plexBadge()
				}
				is EpisodeOverlayPhase.Request -> {
					// remembered inside the content slot. since every request phase shares one
					// content key, this interaction source survives changes of request state and
					// is only recreated when the overlay leaves and re-enters a request phase.
					val requestInteraction = remember { MutableInteractionSource() }
					// taps are only accepted in the available state; other request states still
					// show the badge but ignore clicks. indication is null, so pressing shows no
					// ripple.
					EpisodeRequestBadge(
						state = overlayPhase.state,
						requestAccentColor = requestAccentColor,
						requestTextColor = requestTextColor,
						modifier = Modifier
							.clip(CircleShape)
							.clickable(
								interactionSource = requestInteraction,
								indication = null,
								enabled = overlayPhase.state == EpisodeRequestState.available,
								onClick = { onRequest() }
							)
					)
				}
			}
		}
	}
}

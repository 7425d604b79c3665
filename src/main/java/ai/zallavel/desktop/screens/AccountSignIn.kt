package ai.zallavel.desktop.screens

import ai.zallavel.desktop.AccountModel
import ai.zallavel.desktop.Failure
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.signin.AccountRules
import ai.zallavel.desktop.signin.SignInProvider
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import ai.zallavel.desktop.theme.BrandMarks
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow

/**
 * The sign-in buttons, one per provider, with a status line below them.
 */
@Composable
fun AccountSignInRows(
    model: AccountModel,
    idleNote: String = "Optional. Everything on this PC works without an account.",
) {
    val state by model.state.collectAsState()
    var working by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Whatever happened, stop waiting; an empty message is shown as no error at all.
    fun finished(failure: Failure?) {
        working = false
        errorMessage = failure?.message?.ifEmpty { null }
    }

    // Keyed on the model, so the wait restarts only when a different model is passed, not on
    // recomposition.
    LaunchedEffect(model) {
        model.waitUntilReady()
    }

    // The order sets priority: preparing hides an in-flight sign-in, and both hide an earlier
    // error, which shows again once they clear.
    val status = AccountPreview.status(
        when {
            state.preparing -> AccountStatus.Preparing
            working -> AccountStatus.Working
            // errorMessage is a delegated property and cannot smart-cast, so orEmpty only
            // satisfies the type; it is never null on this branch.
            errorMessage != null -> AccountStatus.Failed(errorMessage.orEmpty())
            else -> AccountStatus.Idle
        }
    )
    val config = AccountPreview.config(state)
    val providers = AccountRules.signInProviders(config)

    // The buttons stay disabled while sign-in is getting ready or waiting on the browser.
    val disabled = status == AccountStatus.Preparing || status == AccountStatus.Working

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Each button gets weight 1f, so the buttons share the row's width equally; an empty
            // provider list leaves only the status line.
            providers.forEach { provider ->
                SignInProviderButton(
                    provider = provider,
                    enabled = !disabled,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        working = true
                        errorMessage = null
                        if (provider == SignInProvider.Apple) {
                            // finished runs when the attempt ends, resetting working and replacing
                            // the error, so a click clears the old error before the new attempt
                            // starts.
                            model.apple(::finished)
                        } else {
                            // Every provider other than Apple goes through the Google flow.
                            model.google(::finished)
                        }
                    },
                )
            }
        }

        // onCancel is always non-null here, so Cancel appears whenever a sign-in is waiting on the
        // browser.
        AccountStatusLine(
            status = status,
            idle = idleNote,
            working = "Continue in your browser to finish signing in.",
            onCancel = { model.cancelBrowser() },
        )
    }
}

/**
 * The line under the buttons: the idle note, a spinner while sign-in gets ready or waits on the
 * browser, or what went wrong.
 */
@Composable
fun AccountStatusLine(
    status: AccountStatus,
    idle: String,
    working: String,
    onCancel: (() -> Unit)?,
) {
    val colors = Mac.colors
    // The minimum height keeps the buttons from shifting as the line changes state, including when
    // an idle note is empty and nothing is drawn.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = MacTokens.Spacing.lg),
        contentAlignment = Alignment.CenterStart,
    ) {
        when (status) {
            // An empty idle note draws nothing, and the box keeps its minimum height.
            AccountStatus.Idle -> if (idle.isNotEmpty()) {
                Text(idle, style = MacType.callout, color = colors.tertiaryText)
            }
            AccountStatus.Preparing -> Progress("Sign-in will be ready in a moment.")
            AccountStatus.Working -> Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Progress(working)
                if (onCancel != null) {
                    Text(
                        "Cancel",
                        modifier = Modifier.clickable(role = Role.Button, onClick = onCancel),
                        style = MacType.calloutMedium.copy(textDecoration = TextDecoration.Underline),
                        color = colors.primaryText,
                    )
                }
            }
            is AccountStatus.Failed -> AccountErrorNote(status.message)
        }
    }
}

/** A spinner beside a single line of text. */
@Composable
private fun Progress(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spinner()
        Text(text, style = MacType.callout, color = Mac.colors.tertiaryText)
    }
}

@Composable
fun AccountErrorNote(message: String) {
    val colors = Mac.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(MacGlyphs.exclamationTriangleFill, MacTokens.IconSize.sm, NamingFoldersColors.warningText(colors))
        // The message takes the width left after the glyph, so long text wraps instead of pushing
        // the glyph aside.
        Text(message, style = MacType.callout, color = colors.primaryText, modifier = Modifier.weight(1f))
    }
}

/**
 * A sign-in button showing the provider's mark and a one-line title. The Apple mark is tinted with
 * the button ink, the Google mark keeps its own colours, and a light appearance adds an outline.
 */
@Composable
fun SignInProviderButton(
    provider: SignInProvider,
    title: String = "Continue with ${provider.displayName}",
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    fillsRow: Boolean = true,
    onClick: () -> Unit,
) {
    val tokens = MacTokens.SignInButton
    val shape = RoundedCornerShape(tokens.cornerRadius)
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Disabling or pressing dims the mark and the title by opacity.
    val ink = when {
        // Disabled takes precedence over pressed, so a disabled button never shows the 0.85 press
        // level.
        !enabled -> 0.5f
        pressed -> 0.85f
        else -> 1f
    }

    // Clip comes before background so the fill follows the rounded corners. Clickable comes before
    // padding so the padded edges also respond. With fillsRow the width comes from the caller and
    // the content is centred, so no side padding is added.
    Row(
        modifier = modifier
            .heightIn(min = tokens.height)
            .clip(shape)
            .background(tokens.fill)
            .then(
                if (Mac.colors.isLight) Modifier.border(MacTokens.Border.base, tokens.outline, shape)
                else Modifier
            )
            // No ripple; pressing dims the content instead.
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = if (fillsRow) MacTokens.Dimension.none else MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val mark = if (provider == SignInProvider.Apple) BrandMarks.apple else BrandMarks.google
        // Only the Apple mark is tinted; a multi-colour mark under a tint would flatten to one silhouette.
        val tint = if (provider == SignInProvider.Apple) ColorFilter.tint(tokens.ink) else null
        // The title text already names the button, so the mark has no description of its own.
        Image(
            imageVector = mark,
            contentDescription = null,
            modifier = Modifier.size(MacTokens.IconSize.md).alpha(ink),
            colorFilter = tint,
        )
        // The title fades through the colour's alpha, matching the mark's alpha so both dim
        // together.
        Text(
            title,
            style = MacType.bodyMedium,
            color = tokens.ink.copy(alpha = ink),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A circle with the first letter of the email, or a person glyph when there is no email.
 */
@Composable
fun AccountMonogram(email: String?) {
    val colors = Mac.colors
    Box(
        modifier = Modifier
            .size(MacTokens.SignInButton.monogram)
            .clip(CircleShape)
            .background(colors.cardBackgroundElevated),
        contentAlignment = Alignment.Center,
    ) {
        val initial = email?.firstOrNull()
        if (initial != null) {
            Text(
                initial.uppercase(),
                style = MacType.title3Semibold,
                color = colors.secondaryText,
            )
        } else {
            MacGlyph(MacGlyphs.personCropCircle, MacTokens.IconSize.lg, colors.secondaryText)
        }
    }
}

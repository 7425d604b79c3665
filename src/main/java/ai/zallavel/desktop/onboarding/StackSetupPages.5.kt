package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.stack.StackSetupModel
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

// One row of the setup list: service icon, title with an optional dimmed role suffix,
// a detail line, and trailing content on the right.
@Composable
private fun ServiceRow(
    service: StackService,
    title: String = service.displayName,
    role: String? = null,
    detail: String,
    detailColor: Color? = null,
    compact: Boolean = false,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val colors = Mac.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StackServiceIcon(service, compact)
        // Weight 1 makes the text column take the remaining width, which pushes the trailing
        // content to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        ) {
            val secondary = colors.ink(0.75f)
            Text(
                text = buildAnnotatedString {
                    append(title)
                    // The role is appended in a dimmed, normal-weight span, e.g. "Title  ·
                    // required".
                    role?.let { role ->
                        withStyle(SpanStyle(color = secondary, fontWeight = FontWeight.Normal)) {
                            append("  ·  $role")
                        }
                    }
                },
                color = colors.ink(),
                style = OnboardingType.cardTitleSemibold,
            )
            Text(
                text = detail,
                color = detailColor ?: colors.ink(0.75f),
                style = OnboardingType.callout,
            )
        }
        trailing()
    }
}
@Composable
fun SetupPathPage(model: StackSetupModel) {
    StackPageBody {
        Column(modifier = Modifier.fillMaxWidth().widthIn(max = OnboardingColumnWidthDefault)) {
            ServiceRow(
                service = StackService.Ai,
                role = "required",
                detail = "Chat, memory, transcripts, and routing run in your local OrgoAI install.",
                trailing = {
                    StatusPill(
                        label = if (model.detectState == StackDetectState.Building) "Building" else "Required",
                        running = true,
                    )
                },
            )
            HorizontalDivider(
                modifier = Modifier.padding(vertical = MacTokens.Spacing.md),
                color = ChromeGlass.hairline,
            )

            model.selectedDeps.forEachIndexed { index, service ->
                val busy = model.installTargetService != null
                // Before detection completes no dependency counts as missing, so none is marked
                // Required early.
                val missing = model.detectionComplete && model.missingDeps.any { it == service }
                val isPlanned = planned(service)
                // Pill precedence: a planned service always shows Planned; otherwise the detection
                // result wins over the busy Waiting state, and nothing is shown before detection
                // or install starts.
                val trailing: @Composable RowScope.() -> Unit = if (isPlanned) {
                    { StatusPill(label = "Planned", running = false) }
                } else if (model.detectionComplete) {
                    {
                        // Any service detection did not list as missing is shown as detected and
                        // running.
                        val optional = !missing
                        StatusPill(
                            label = if (optional) "Detected" else "Required",
                            running = optional,
                        )
                    }
                } else if (busy) {
                    { StatusPill(label = "Waiting", running = false) }
                } else {
                    {}
                }
                // The danger colour applies only while the row shows the detection error; null
                // lets ServiceRow fall back to its default detail colour.
                val detectionFailed = !isPlanned && !busy && !model.detectionComplete && model.detectionError != null
                val secondaryText = if (detectionFailed) {
                    Mac.colors.danger.copy(alpha = 0.9f)
                } else null
                ServiceRow(
                    service = service,
                    role = if (isPlanned) "coming soon" else "optional",
                    detail = when {
                        isPlanned -> "${service.displayName} is built, but the auto-installer script doesn't exist yet — hand-install or follow beta-next."
                        missing -> "Missing — built and verified when Stack Setup continues."
                        model.detectionComplete -> "Detected after Stack Setup refreshed the host."
                        busy -> "Follow the setup progress above."
                        !model.detectionComplete && model.detectionError != null ->
                            "Stack Setup Check could not inspect ${service.displayName}: ${processFailureSummary(model.detectionError)}"
                        !model.detectionComplete -> "Waiting for Stack Setup Check."
                        else -> "Will be checked when Stack Setup continues."
                    },
                    detailColor = secondaryText,
                    trailing = trailing,
                )
                // Dividers go only between rows, so none follows the last one and an empty list
                // draws none.
                if (index < model.selectedDeps.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = MacTokens.Spacing.md),
                        color = ChromeGlass.hairline,
                    )
                }
            }
        }
    }
}

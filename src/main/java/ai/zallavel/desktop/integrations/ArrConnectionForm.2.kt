package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

/**
 * Stateless form for one service's API key and server URL. The caller owns every value and decides
 * when saving is allowed through canSave.
 */
@Composable
internal fun ConnectionFormStep(
    service: String,
    learnMoreURL: String,
    apiKey: String,
    onApiKeyChange: (String) -> Unit,
    serverURL: String,
    onServerURLChange: (String) -> Unit,
    failure: ConnectionFailure?,
    onClearFailure: () -> Unit,
    showSuccess: Boolean,
    saveTitle: String,
    canSave: Boolean,
    onSave: () -> Unit,
) {
    val c = Mac.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(c.cardBackground)
            .padding(MacTokens.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "API Key",
            color = c.primaryText,
            style = MacType.bodySemibold,
            modifier = Modifier.arrPullUp(),
        )
        ArrTextField(
            value = apiKey,
            onValueChange = {
                onApiKeyChange(it)
                onClearFailure()
            },
            placeholder = "Your $service API key",
            secure = true,
            isError = failure?.marksAPIKey == true,
            accessibilityLabel = "Your $service API key",
        )
        // A failure's detail appears in exactly one place, chosen by its target: under the key
        // field, under the URL field, or below the URL note when it targets Both.
        FadeIn(visible = failure?.target == ConnectionFailureField.ApiKey) {
            Text(
                failure?.detail ?: "",
                color = c.warning,
                style = MacType.callout,
            )
        }
        ArrKeyHelp(service = service)

        Text(
            "Server URL",
            color = c.primaryText,
            style = MacType.bodySemibold,
            modifier = Modifier.padding(top = MacTokens.Spacing.xs).arrPullUp(),
        )
        ArrTextField(
            value = serverURL,
            onValueChange = {
                onServerURLChange(it)
                onClearFailure()
            },
            placeholder = "Server URL",
            secure = false,
            isError = failure?.marksServerURL == true,
            accessibilityLabel = "Server URL",
        )
        FadeIn(visible = failure?.target == ConnectionFailureField.ServerURL) {
            Text(
                failure?.detail ?: "",
                color = c.warning,
                style = MacType.callout,
            )
        }
        Text(
            ArrFormText.serverURLNote(service),
            color = c.secondaryText,
            style = MacType.callout,
        )
        FadeIn(visible = failure?.target == ConnectionFailureField.Both) {
            Text(
                failure?.detail ?: "",
                color = c.warning,
                style = MacType.callout,
            )
        }

        // The success badge depends only on showSuccess, not on failure, so the caller keeps the
        // two from showing together.
        FadeIn(visible = showSuccess) {
            ArrConnectedBadge()
        }

        Column(
            modifier = Modifier.fillMaxWidth().padding(top = MacTokens.Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsRowDivider()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IntegrationLink(
                    title = "Learn more about $service",
                    url = learnMoreURL,
                    textStyle = MacType.callout,
                    iconSize = MacTokens.IconSize.xsPlus,
                )
                // The weighted spacer pushes the save hint and button to the trailing edge.
                Spacer(Modifier.weight(1f))
                // The hint is shown only when saveHint returns non-null.
                ArrFormText.saveHint(apiKey, serverURL, false)?.let { hint ->
                    Text(hint, color = c.secondaryText, style = MacType.callout)
                }
                IntegrationPrimaryButton(
                    title = saveTitle,
                    onClick = onSave,
                    enabled = canSave,
                )
            }
        }
    }
}

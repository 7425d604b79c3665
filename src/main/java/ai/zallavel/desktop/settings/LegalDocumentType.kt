package ai.zallavel.desktop.settings

import ai.zallavel.core.legal.LegalDocumentText

/** A policy document, with its title, web address and bundled text. */
internal enum class LegalDocumentType(val title: String, val url: String) {
    TermsOfService("Terms of Use (EULA)", "https://vendor.example/terms-of-service"),
    PrivacyPolicy("Privacy Policy", "https://vendor.example/privacy-policy");

    /**
     * Any entry other than TermsOfService gets the privacy text, so a new entry needs its own
     * branch.
     */
    val text: String
        get() = if (this == TermsOfService) LegalDocumentText.termsOfService
                else LegalDocumentText.privacyPolicy
}

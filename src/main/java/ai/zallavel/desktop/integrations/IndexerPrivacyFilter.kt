package ai.zallavel.desktop.integrations

enum class IndexerPrivacyFilter(val label: String) {
    /**
     * This label is "Public", so labels need not match entry names.
     */
    PublicOnly("Public"),
    SemiPrivate("Semi-Private"),
    All("All"),
}

package ai.zallavel.desktop.signin

/** The identity providers the server can sign a person in with. */
enum class SignInProvider(val wire: String, val displayName: String) {
    /**
     * Each entry pairs a lowercase wire value with the name shown for it.
     */
    Apple("apple", "Apple"),
    Google("google", "Google"),
}

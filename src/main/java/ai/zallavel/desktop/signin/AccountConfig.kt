package ai.zallavel.desktop.signin

/** Which sign-in providers an account door offers. */
data class AccountConfig(val google: Boolean, val apple: Boolean)

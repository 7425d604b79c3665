package ai.zallavel.desktop.stack

/** Function reference to [grantJellyfinRead], taking the library folder. */
internal object JellyfinReadGrant : (String) -> Unit {
    /**
     * Lets callers pass the grant as a plain (String) -> Unit value.
     */
    override fun invoke(path: String) {
        grantJellyfinRead(path)
    }
}

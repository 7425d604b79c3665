package ai.zallavel.core.startup

/**
 * Launches the app when the user logs in to the OS.
 */
interface LoginItem {

    /** Whether "Launch at login" starts switched on for a fresh install. */
    val onByDefault: Boolean get() = false

    fun isRegistered(): Boolean

    fun register()

    fun unregister()

    /**
     * Brings the OS entry in line at launch and returns the value the
     * setting should show; [stored] is the setting as last saved.
     */
    fun reconcile(stored: Boolean): Boolean = isRegistered()
}

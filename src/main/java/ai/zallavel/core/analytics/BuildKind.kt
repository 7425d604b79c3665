package ai.zallavel.core.analytics

/**
 * Whether the running binary is a development or a release build, as
 * reported with analytics and server requests.
 */
object BuildKind {

    const val DEV = "dev"
    const val RELEASE = "release"

    /**
     * [env] (`dev` or `release`, any case) wins when set to one of those.
     * Otherwise only a binary [builtAs] `release` that runs [packaged] (an
     * installed app, not a development run) is a release build.
     */
    fun resolve(builtAs: String, packaged: Boolean, env: String?): String {
        when (env?.trim()?.lowercase()) {
            DEV -> return DEV
            RELEASE -> return RELEASE
        }
        return if (builtAs == RELEASE && packaged) RELEASE else DEV
    }
}

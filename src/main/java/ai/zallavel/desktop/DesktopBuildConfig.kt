package ai.zallavel.desktop

/**
 * Build-time values for the desktop client.
 */
object DesktopBuildConfig {
  /**
   * Const values are inlined into callers, so any change needs every dependent module rebuilt.
   */
  const val BASE_URL: String = "https://api.mediahub.example"

  /** Apple Services ID for Sign in with Apple on the desktop client. */
  const val APPLE_SERVICES_ID: String = "YOUR_APPLE_SERVICES_ID"

  /** Desktop client build triple. */
  const val VERSION: String = "1.0.9"
  const val BUILD: String = "393"
  /**
   * Together with VERSION and BUILD, forms the build triple.
   */
  const val SERVER_PLATFORM: String = "windows"

  /**
   * How this artifact was packaged. Read by [DesktopBuildKind]; see
   * [ai.zallavel.core.analytics.BuildKind].
   */
  const val BUILT_AS: String = "release"
}

package ai.zallavel.desktop

import ai.zallavel.core.analytics.BuildKind

import java.io.File

/**
 * Whether the running binary came from a dev or a release build.
 *
 * Resolved locally from three inputs:
 *
 * 1. [DesktopBuildConfig.BUILT_AS] — stamped at package time.
 * 2. Whether the `jpackage.app-path` system property points to an existing file.
 * 3. The `ORGO_BUILD_KIND` env var.
 */
object DesktopBuildKind {
  /** Resolved once per launch. */
  val current: String by lazy {
    // The lazy block reads the property and env var once, so later changes in the process are
    // ignored. A missing property yields false.
    BuildKind.resolve(
      DesktopBuildConfig.BUILT_AS,
      System.getProperty("jpackage.app-path")?.let { File(it).isFile } == true,
      System.getenv("ORGO_BUILD_KIND"),
    )
  }
}

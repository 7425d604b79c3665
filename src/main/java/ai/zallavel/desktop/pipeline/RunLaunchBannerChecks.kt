package ai.zallavel.desktop.pipeline

import ai.zallavel.desktop.shell.MainWindowBanners
import ai.zallavel.desktop.shell.ShellModel
import kotlinx.coroutines.delay

/** Waits for launch state, then runs the watchlist and unreachable-server banner checks in order. */
suspend fun runLaunchBannerChecks(banners: MainWindowBanners, shellModel: ShellModel) {
  // Wait until the initial status is available.
  while (!PipelineShell.initialStatus.value) delay(250)

  // Wait for the household target, giving up after 40 ticks.
  var waitedTicks = 0
  // Wait at most 40 ticks of 250 ms, about 10 seconds; the checks below still run if the target
  // stays null.
  while (waitedTicks < 40 && PipelineGraph.household.target == null) {
    delay(250)
    waitedTicks++
  }
  // The watchlist check always runs before the unreachable-server check.
  PipelineShell.checkForIOSWatchlistItems(banners)
  PipelineShell.checkForUnreachableServers(shellModel)
}

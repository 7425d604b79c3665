package ai.zallavel.desktop

import ai.zallavel.core.arr.LibraryHealthModel
import ai.zallavel.desktop.hub.HubGraph
import ai.zallavel.desktop.hub.MainDetailView
import ai.zallavel.desktop.integrations.LibraryHealthCard
import ai.zallavel.desktop.integrations.LibraryHealthCardBody
import ai.zallavel.desktop.integrations.LibraryHealthPreview
import ai.zallavel.desktop.pipeline.PipelineShell
import ai.zallavel.desktop.settings.LogConsole
import ai.zallavel.desktop.shell.ShellModel

import androidx.compose.runtime.Composable

internal object ComposableSingletonsMain {
  /**
   * Composable stored once as a singleton so recomposition reuses the same instance instead of
   * allocating a new lambda.
   */
  internal val lambda1518187654: @Composable (Function0<Unit>) -> Unit = {
    LogConsole()
  }
  /**
   * The preview flag is read on every composition, so toggling it swaps between canned and live
   * state.
   */
  internal val lambda1775140683: @Composable () -> Unit = {
    if (LibraryHealthPreview.isOn()) {
      // Preview mode renders a canned state with no-op callbacks
      val health: LibraryHealthModel.State = LibraryHealthPreview.state()
      LibraryHealthCardBody(health, {  }, {  }, {  }, {  })
    } else {
      val libraryHealthModel: LibraryHealthModel = HubGraph.libraryHealth
      // Live path passes revealPaths as a function reference, so the card can trigger it without
      // holding HubGraph itself.
      LibraryHealthCard(libraryHealthModel, HubGraph::revealPaths)
    }
  }
  internal val lambda2048984895: @Composable (ShellModel) -> Unit = { shell: ShellModel ->
    MainDetailView(shell, HubGraph.coordinator, DesktopGraph.settingsStore, PipelineShell.hubSeam)
  }
}

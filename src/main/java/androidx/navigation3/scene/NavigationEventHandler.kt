/*
 * Connects scene-based navigation state to the platform back handler. Back is allowed only while
 * the current scene has previous entries. A completed back gesture becomes as many callback calls
 * as entries it pops. The event state defaults to one remembered for the given scene state.
 */
package androidx.navigation3.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.NavigationEventState
import androidx.navigationevent.compose.rememberNavigationEventState

/**
 * A [androidx.navigationevent.compose.NavigationBackHandler] that handles back events for the
 * provided [state].
 *
 * This is a Navigation 3 wrapper around [NavigationBackHandler] that understands [SceneInfo] and [SceneState].
 * It is enabled while [SceneState.currentScene] reports [Scene.previousEntries] that are not empty.
 * When a back event completes, [onBackCompleted] is invoked once for each entry of [SceneState.entries]
 * that is not among the current scene's previous entries.
 *
 * @param sceneState The current scene state managed by the host
 * @param state The [NavigationEventState] that is used to handle back events for the sceneState.
 * @param onBackCancelled Called when a back navigation is cancelled
 * @param onBackCompleted Called once for each entry popped by a completed back navigation.
 */
@Composable
public fun <T : Any> NavigationBackHandler(
  sceneState: SceneState<T>,
  state: NavigationEventState<SceneInfo<T>> = rememberNavigationEventState(sceneState),
  onBackCancelled: () -> Unit = {},
  onBackCompleted: () -> Unit,
) {
  // Only enabled while the current scene has previous entries
  val isEnabled = sceneState.currentScene.previousEntries.isNotEmpty()
  // The lambda is remembered per sceneState and callback, so it is rebuilt when either changes.
  // Popped count is total entries minus the current scene's previous entries: 5 entries with 3
  // previous gives two onBackCompleted calls. Zero or a negative count makes repeat run no times.
  val genericOnBackCompleted = remember(sceneState, onBackCompleted) {
    {
      // Number of history entries that are being popped:
      val numberOfEntriesPopped =
        sceneState.entries.count() - sceneState.currentScene.previousEntries.count()
      // Invoke once per popped entry:
      repeat(numberOfEntriesPopped) { onBackCompleted() }
    }
  }
  // Delegates to the library handler and forwards cancellation unchanged, while isEnabled gates
  // whether back events are accepted at all.
  NavigationBackHandler(
    onBackCancelled = onBackCancelled,
    onBackCompleted = genericOnBackCompleted,
    isBackEnabled = isEnabled,
    state = state,
  )
}

/** The event state for [sceneState]: its current scene, with the previous scenes as back history. */
@Composable
private fun <T : Any> rememberNavigationEventState(sceneState: SceneState<T>): NavigationEventState<SceneInfo<T>> =
  rememberNavigationEventState(SceneInfo(sceneState.currentScene), sceneState.previousScenes.map { SceneInfo(it) })

package androidx.navigation3.runtime.result

import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation3.runtime.NavEntryDecorator

/**
 * [NavEntryDecorator] that provides a [ResultEventBus] through [LocalResultEventBus] to the content of
 * each decorated [NavEntry].
 *
 * @param bus the [ResultEventBus] that will be provided by this [NavEntryDecorator]
 */
public class ResultEventBusNavEntryDecorator<T : Any>(
  private val bus: ResultEventBus = ResultEventBus(),
) : NavEntryDecorator<T>(
  onPop = {},
  decorate = {
    CompositionLocalProvider(LocalResultEventBus provides bus) { it.Content() }
  },
)

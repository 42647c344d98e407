package androidx.navigation3.runtime.result

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The bus that [ResultEventBusNavEntryDecorator] hands to each entry's content.
 */
public class ResultEventBus

/** The [ResultEventBus] of the entry being composed. */
public val LocalResultEventBus = staticCompositionLocalOf<ResultEventBus> { error("No ResultEventBus provided") }

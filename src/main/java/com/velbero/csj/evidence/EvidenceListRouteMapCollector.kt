/*
 * Forwards every emitted list unchanged to the wrapped collector, with no filtering or
 * transformation.
 */
package com.velbero.csj.evidence

import kotlinx.coroutines.flow.FlowCollector

class EvidenceListRouteMapCollector<T>(
    private val downstream: FlowCollector<List<T>>
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        downstream.emit(value)
    }
}

/*
 * Forwards, for each emitted record list, the one record whose id matches evidenceId.
 */
package com.velbero.csj.evidence

import com.velbero.csj.data.EvidenceRecord

import kotlinx.coroutines.flow.FlowCollector

private class EvidenceDetailFlowCollector(
    private val collector: FlowCollector<EvidenceRecord?>,
    private val evidenceId: String
) : FlowCollector<List<EvidenceRecord>> {
    override suspend fun emit(value: List<EvidenceRecord>) {
        // Emits null if no record matches; with duplicate ids the first one wins.
        collector.emit(value.firstOrNull { record -> record.id == evidenceId })
    }
}

/*
 * Turns each signal from the report observables into the current list of user-reported pending
 * reports, mapped to tickets. The boolean in each signal is never read; it only triggers a fresh
 * read of reportManager's pending reports. The inner flow and collector classes do this work, and
 * flowOn moves the upstream collection and this mapping onto the IO dispatcher.
 */
package com.syvinor.shake.internal

import com.syvinor.shake.internal.domain.models.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOn

internal class ObservePendingTicketsUseCase(
    private val reportManager: ReportManager,
    private val reportMapper: ReportMapper,
    private val reportObservables: ReportObservables,
) : BaseUseCase<Unit, Flow<List<Ticket>>>() {

    override fun execute(params: Unit?): Flow<List<Ticket>> =
        reportObservables.observe()
            .let { PendingTicketsFlow(it) }
            .flowOn(Dispatchers.IO)


    private inner class PendingTicketsFlow(
        private val upstream: Flow<Boolean>,
    ) : Flow<List<Ticket>> {

        override suspend fun collect(collector: FlowCollector<List<Ticket>>) =
            upstream.collect(PendingTicketsCollector(collector))

        private inner class PendingTicketsCollector(
            private val downstream: FlowCollector<List<Ticket>>,
        ) : FlowCollector<Boolean> {

            // An empty filtered list is still mapped and emitted downstream.
            override suspend fun emit(value: Boolean) =
                reportManager.pendingReports
                    .filter { it.isUserReported }
                    .let(reportMapper::map)
                    .let { downstream.emit(it) }
        }
    }
}

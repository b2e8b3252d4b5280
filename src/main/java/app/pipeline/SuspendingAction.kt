/*
 * Runs the upstream flow, handing each emitted value to a SendingCollector over the Producer.
 */
package app.pipeline

import channels.Producer
import flows.SendingCollector
import kotlinx.coroutines.flow.Flow

class SuspendingAction(
    private val upstream: Flow<*>,
    private val scope: Producer
) {
    suspend fun run() {
        // Suspends until upstream completes; any exception from either side propagates out of run.
        upstream.collect(SendingCollector(scope))
    }
}

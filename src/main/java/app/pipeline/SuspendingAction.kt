package app.pipeline

import A.D0_2
import c0.a_2
import kotlinx.coroutines.flow.Flow

class SuspendingAction(
    private val upstream: Flow<*>,
    private val scope: a_2
) {
    suspend fun run() {
        // Suspends until upstream completes; each run() collects through a new collector.
        upstream.collect(D0_2(scope))
    }
}

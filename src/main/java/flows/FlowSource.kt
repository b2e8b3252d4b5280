/*
 * Collects values into a collector, driven by an explicitly passed continuation.
 */
package flows

import kotlin.coroutines.Continuation

interface FlowSource {
    fun collect(collector: ValueCollector, continuation: Continuation<*>): Any?
}

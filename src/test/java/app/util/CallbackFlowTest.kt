/*
 * Tests a FlowSession built as a callback flow from a Producer block, a context, a capacity and an
 * overflow policy. Collection is driven with a raw continuation inside runBlocking. The cases
 * cover order under default and zero capacity, forwarding from an upstream flow, failures from the
 * block or the collector, and toString.
 */
package app.util

import app.pipeline.SuspendingAction
import channels.OverflowPolicy
import channels.Producer
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CallbackFlowTest {
    private fun flow(capacity: Int, block: suspend Producer.() -> Unit) = FlowSession(block, EmptyCoroutineContext, capacity, OverflowPolicy.SUSPEND)

    private fun collect(flow: FlowSession, collector: FlowCollector<Any?>) = runBlocking {
        // The frame goes straight to collect, whose return is either the result or the suspension
        // marker that makes runBlocking wait.
        suspendCoroutineUninterceptedOrReturn<Any?> { frame -> flow.collect(collector, frame) }
    }

    private fun collectAll(flow: FlowSession): List<Any?> {
        val values = ArrayList<Any?>()
        collect(flow) { values.add(it) }
        return values
    }

    @Test
    fun collectorGetsTheSentValuesInOrder() {
        // -3 asks for the default buffer and 0 for a rendezvous channel, so both buffered and
        // unbuffered sending are covered.
        for (capacity in listOf(-3, 0)) {
            var closed = false
            val values = collectAll(flow(capacity) {
                send(1)
                send(2)
                send(3)
                close()
                awaitClose { closed = true }
            })
            assertEquals(listOf(1, 2, 3), values)
            assertTrue(closed)
        }
    }

    @Test
    fun upstreamPipeDeliversItsValuesThroughTheProducer() {
        assertEquals(listOf("a", "b", "c"), collectAll(flow(-3) {
            SuspendingAction(flowOf("a", "b", "c"), this).run()
            close()
        }))
    }

    @Test
    fun failuresReachTheCollectorAndToStringDescribesTheFlow() {
        // A block that returns without calling awaitClose is expected to fail with a message
        // naming awaitClose.
        val open = assertThrows(IllegalStateException::class.java) { collectAll(flow(-3) { send(1) }) }
        assertTrue(open.message!!.startsWith("'awaitClose"))

        class Refused : RuntimeException()
        assertThrows(Refused::class.java) {
            collect(flow(-3) { send(1); awaitClose {} }) { throw Refused() }
        }

        val block: suspend Producer.() -> Unit = {}
        // toString shows the capacity, and shows the overflow policy only when it is not SUSPEND.
        assertTrue(FlowSession(block, EmptyCoroutineContext, 64, OverflowPolicy.SUSPEND).toString().endsWith("FlowSession[capacity=64]"))
        assertTrue(FlowSession(block, EmptyCoroutineContext, 64, OverflowPolicy.DROP_OLDEST).toString()
            .endsWith("FlowSession[capacity=64, onBufferOverflow=DROP_OLDEST]"))
    }
}

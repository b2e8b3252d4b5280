package channelflows

import app.util.FlowSession
import channels.OverflowPolicy
import channels.ProducerJob
import flows.ValueCollector
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import scopes.ScopeJob

/**
 * The collecting body: the producer block runs as a child of the scope and closes the channel with
 * its outcome; every value is emitted in order, and the channel is cancelled when the body ends.
 */
class CollectBlock(private val collector: ValueCollector, private val flow: FlowSession, continuation: Continuation<*>?) {
    fun invoke(scope: ScopeJob, completion: Continuation<Any?>): Any? {
        val body: suspend ScopeJob.() -> Unit = {
            val producer = ProducerJob(flow.capacity, flow.source as OverflowPolicy)
            startChild({ flow.collectTo(producer) }) { failure -> producer.channel.close(failure) }
            try {
                for (value in producer.channel) {
                    collector.emit(value)
                }
            } finally {
                producer.channel.cancel()
            }
        }
        return body.startCoroutineUninterceptedOrReturn(scope, completion)
    }
}

/*
 * Wraps a coroutines Channel as a Producer: send and close pass straight through to the channel,
 * and awaitClose suspends until the channel is closed, then runs its callback.
 */
package channels

import kotlin.coroutines.resume
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.suspendCancellableCoroutine

/** A capacity of -3 asks for the default buffer. */
class ProducerJob(capacity: Int, overflow: OverflowPolicy) : Producer {
    val channel = Channel<Any?>(if (capacity == -3) Channel.BUFFERED else capacity, overflow)

    override suspend fun send(value: Any?) {
        channel.send(value)
    }

    override fun close(): Boolean {
        return channel.close()
    }

    override suspend fun awaitClose(onClose: () -> Unit) {
        try {
            // onClose sits in finally, so it also runs when the waiting coroutine is cancelled.
            suspendCancellableCoroutine<Unit> { waiter -> channel.invokeOnClose { waiter.resume(Unit) } }
        } finally {
            onClose()
        }
    }
}

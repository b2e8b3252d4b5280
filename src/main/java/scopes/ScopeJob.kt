/*
 * Runs a scope body as a continuation and resumes the outer frame once the body and every child
 * started through startChild have ended. The body's result is compare-and-set into the inherited
 * state. While children still run, that result is parked in a box, and whichever side moves the
 * box to its final state resumes the frame.
 */
package scopes

import coroutines.CompletionMarkers
import coroutines.FailedCompletion
import coroutines.IncompleteBox
import coroutines.JobBase
import frames.ResumableFrame
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * The state is ACTIVE, then an IncompleteBox holding the proposed state while children still run,
 * then the final state itself.
 */
class ScopeJob(override val context: CoroutineContext, private val frame: ResumableFrame) : JobBase(ACTIVE), Continuation<Any?> {
    private val children = AtomicInteger()

    fun startChild(block: suspend () -> Unit, onEnd: (Throwable?) -> Unit) {
        // The count is raised before the block starts, because startCoroutine may run the child to
        // its end, and into the decrement, before it returns.
        children.incrementAndGet()
        block.startCoroutine(Continuation(context) { result ->
            onEnd(result.exceptionOrNull())
            if (children.decrementAndGet() == 0) {
                val waiting = STATE.get(this)
                // ACTIVE is an IncompleteBox too, so the identity check stops a child that ends
                // before the body from completing the scope. Only a parked proposal is installed,
                // and only by the caller whose compare-and-set wins.
                if (waiting is IncompleteBox && waiting !== ACTIVE && STATE.compareAndSet(this, waiting, waiting.state)) {
                    afterComplete(waiting.state)
                }
            }
        })
    }

    /**
     * Yields the installed state, or a marker: RETRY if a compare-and-set lost,
     * WAITING_FOR_CHILDREN if a running child will install it. For example, with one child left,
     * the state becomes IncompleteBox(proposed), and that child's end installs proposed.
     */
    fun tryComplete(state: Any?, proposed: Any?): Any? {
        if (state !is IncompleteBox) {
            return CompletionMarkers.ALREADY_COMPLETING
        }
        if (children.get() > 0) {
            val waiting = IncompleteBox(proposed)
            if (!STATE.compareAndSet(this, state, waiting)) {
                return CompletionMarkers.RETRY
            }
            // The last child may have ended before the proposed state was kept.
            if (children.get() > 0 || !STATE.compareAndSet(this, waiting, proposed)) {
                return CompletionMarkers.WAITING_FOR_CHILDREN
            }
            return proposed
        }
        return if (STATE.compareAndSet(this, state, proposed)) proposed else CompletionMarkers.RETRY
    }

    fun completeOnce(proposed: Any?): Any? {
        while (true) {
            val attempt = tryComplete(STATE.get(this), proposed)
            if (attempt !== CompletionMarkers.RETRY) {
                return attempt
            }
        }
    }

    fun afterComplete(state: Any?) {
        frame.resumeWith(if (state is FailedCompletion) Result.failure(state.error) else Result.success(Unit))
    }

    override fun resumeWith(result: Result<Any?>) {
        // A failed body is stored as an unhandled FailedCompletion. On the waiting marker, the
        // last child resumes the frame instead.
        val state = completeOnce(result.fold({ it }, { FailedCompletion(it, false) }))
        if (state !== CompletionMarkers.WAITING_FOR_CHILDREN) {
            afterComplete(state)
        }
    }

    private companion object {
        val ACTIVE = IncompleteBox(null)
    }
}

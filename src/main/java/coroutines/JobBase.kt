/*
 * Keeps a job's volatile state, which subclasses change atomically through the shared STATE field
 * updater.
 */
package coroutines

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

open class JobBase(initial: Any?) {
    @Volatile
    @JvmField
    var state: Any? = initial

    companion object {
        @JvmField
        val STATE: AtomicReferenceFieldUpdater<JobBase, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(JobBase::class.java, Any::class.java, "state")
    }
}

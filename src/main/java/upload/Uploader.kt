/*
 * Bundles a scheduler, an event store and a clock. The two fun interfaces let plain lambdas supply
 * scheduling and the current time.
 */
package upload

import storage.SqliteEventStore
import transport.EventContext

class Uploader(val scheduler: Scheduler, val store: SqliteEventStore, val clock: Clock)

fun interface Scheduler {
    fun schedule(context: EventContext, attempt: Int, force: Boolean)
}

fun interface Clock {
    fun currentTime(): Long
}

/*
 * Robolectric tests for a FlowSession built as a reply handler from an Uploader, a BackendReply
 * with a 500 ms delay, the batch's event ids, the context and an attempt number. Setup stores
 * context 7 for backend cct with events 1 to 3. The fake scheduler records each call as text.
 */
package app.util

import backend.BackendReply
import backend.ReplyStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.SqliteEventStore
import transport.EventContext
import upload.Uploader

@RunWith(RobolectricTestRunner::class)
class UploadReplyTest {
    private val context = EventContext("cct")
    private val scheduled = ArrayList<String>()
    private lateinit var store: SqliteEventStore

    @Before
    fun storeOneContextWithThreeEvents() {
        store = SqliteEventStore(RuntimeEnvironment.getApplication())
        val db = store.database()
        db.execSQL("INSERT INTO contexts (_id, backend_name) VALUES (7, ?)", arrayOf("cct"))
        // Event 2 starts at 15 attempts. After a transient error, it is expected to be gone while
        // event 1 goes from 0 to 1.
        for ((id, attempts) in listOf(1 to 0, 2 to 15, 3 to 0)) {
            db.execSQL("INSERT INTO events (_id, context_id, num_attempts) VALUES (?, 7, ?)", arrayOf(id, attempts))
        }
    }

    @After
    fun closeStore() {
        store.close()
    }

    private fun apply(status: ReplyStatus, ids: List<Long>, attempt: Int) {
        // The clock always reads 1000, so with the 500 ms delay an OK reply is expected to store
        // 1000 + 500 = 1500 as the next request time.
        val uploader = Uploader({ ctx, next, force -> scheduled.add("${ctx.backendName} $next $force") }, store, { 1000L })
        FlowSession(uploader, BackendReply(status, 500), ids, context, attempt).execute()
    }

    private fun attemptsById(): Map<Long, Int> {
        val rows = HashMap<Long, Int>()
        store.database().rawQuery("SELECT _id, num_attempts FROM events", null).use { cursor ->
            while (cursor.moveToNext()) rows[cursor.getLong(0)] = cursor.getInt(1)
        }
        return rows
    }

    private fun nextRequestTime(): Long? {
        store.database().rawQuery("SELECT next_request_ms FROM contexts WHERE _id = 7", null).use { cursor ->
            cursor.moveToNext()
            return if (cursor.isNull(0)) null else cursor.getLong(0)
        }
    }

    @Test
    fun okDeletesTheBatchStoresTheNextTimeAndSchedulesLeftovers() {
        apply(ReplyStatus.OK, listOf(1L, 2L), 2)
        assertEquals(setOf(3L), attemptsById().keys)
        assertEquals(1500L, nextRequestTime())
        // Event 3 is left over, so one forced schedule is expected, with attempt 1 even though 2
        // was passed.
        assertEquals(listOf("cct 1 true"), scheduled)

        apply(ReplyStatus.OK, listOf(3L), 1)
        // With no events left, the second OK reply schedules nothing more.
        assertEquals(listOf("cct 1 true"), scheduled)
    }

    @Test
    fun transientErrorCountsAttemptsAndFatalErrorDropsTheBatch() {
        apply(ReplyStatus.TRANSIENT_ERROR, listOf(1L, 2L), 3)
        assertEquals(mapOf(1L to 1, 3L to 0), attemptsById())
        // A transient error schedules unforced, with the attempt one above the given 3.
        assertEquals(listOf("cct 4 false"), scheduled)

        apply(ReplyStatus.FATAL_ERROR, listOf(1L), 1)
        assertEquals(setOf(3L), attemptsById().keys)
        // Neither the transient reply nor the fatal reply stored a next request time.
        assertEquals(null, nextRequestTime())
    }
}

/*
 * Keeps upload contexts, one row per unique backend name, and queued events linked to them by
 * context id in SQLite. It also records each context's next request time and offers helpers for id
 * lookup and SQL id lists.
 */
package storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import transport.EventContext

class SqliteEventStore(context: Context) : SQLiteOpenHelper(context, "events.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL UNIQUE, next_request_ms INTEGER)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, num_attempts INTEGER NOT NULL DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun database(): SQLiteDatabase {
        return writableDatabase
    }

    fun saveNextRequest(next: NextRequest) {
        val values = ContentValues()
        values.put("next_request_ms", next.time)
        val db = database()
        // update returns the number of changed rows; 0 means no row exists for this backend yet,
        // so one is inserted along with the name.
        if (db.update("contexts", values, "backend_name = ?", arrayOf(next.context.backendName)) == 0) {
            values.put("backend_name", next.context.backendName)
            db.insert("contexts", null, values)
        }
    }

    companion object {
        /**
         * Renders ids as an SQL list: [1, 2] gives (1, 2), and an empty iterable gives ().
         */
        @JvmStatic
        fun joinIds(ids: Iterable<*>): String {
            return ids.joinToString(", ", "(", ")")
        }

        /**
         * Returns null when no context row has this backend name; the cursor is closed even if
         * reading fails.
         */
        @JvmStatic
        fun findContextId(db: SQLiteDatabase, context: EventContext): Long? {
            val cursor = db.rawQuery("SELECT _id FROM contexts WHERE backend_name = ?", arrayOf(context.backendName))
            try {
                return if (cursor.moveToNext()) cursor.getLong(0) else null
            } finally {
                cursor.close()
            }
        }
    }
}

/*
 * Serves several unrelated roles, chosen by which constructor runs and recorded in `mode`: a
 * fragment-menu dispatcher (4), a system-chrome styler for a host activity (2), a component
 * builder (0), a callback-style flow (3) and a handler for an event-upload reply (1). The five
 * shared fields `handle`, `source`, `listener`, `capacity` and `pending` hold different types in
 * each role. Each method casts the fields to the types of one role, so calling a method on a
 * session built by a different constructor fails with a `ClassCastException`. Only `toString`
 * branches on `mode` itself.
 */
package app.util

import android.app.Activity
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.util.Log
import android.view.Window
import android.view.WindowManager

import backend.BackendReply
import backend.ReplyStatus

import channelflows.CollectBlock

import channels.OverflowPolicy
import channels.Producer
import channels.ProducerJob

import common.FragmentStore
import common.PlatformChannel

import coroutines.CompletionMarkers
import coroutines.DispatchFailure
import coroutines.FailedCompletion
import coroutines.IncompleteBox
import coroutines.JobBase

import flows.FlowSource
import flows.ValueCollector

import fragment.Fragment
import fragment.ManagerConsumer

import frames.ResumableFrame

import hooks.ManagerHook

import host.HostActivity

import insets.InsetsControllerApi26
import insets.InsetsControllerApi30
import insets.InsetsControllerApi35
import insets.InsetsControllerPre26

import io.flutter.plugin.platform.PlatformHandler

import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import lifecycle.CallbacksDispatcher

import listeners.ManagerListener

import scopes.ScopeJob

import storage.NextRequest
import storage.SqliteEventStore

import style.SystemChromeStyle

import support.Checks
import support.InsetsControllerImpl

import sync.CriticalSection

import tasks.ManagerTask

import transport.EventContext

import ui.Brightness

import upload.Uploader

class FlowSession : CriticalSection, FlowSource {
    /**
     * Holds the list in mode 4, the host activity in mode 2, the provided-interface set in mode 0,
     * the coroutine context in mode 3 and the uploader in mode 1.
     */
    val handle: Any?
    val source: Any?
    var listener: Any? = null
    var mode: Int = 0
    /**
     * Means something different in each mode. In mode 4 it is -1, so every menu dispatch returns
     * false at once. In mode 2 it is the system UI visibility flags that `refreshSystemUi`
     * applies. In mode 3 it is the buffer capacity, and in mode 1 it is the upload attempt number.
     */
    var capacity: Int = 0
    var pending: Any? = null

    /**
     * Fragment-manager mode: only the list, the `FragmentStore` and an `AtomicInteger` (in
     * `listener`) are kept in fields.
     */
    constructor() {
        mode = 4
        handle = ArrayList<Any>()
        source = FragmentStore()
        ArrayList<Any>()
        ManagerHook(this)
        listener = AtomicInteger()
        Collections.synchronizedMap(HashMap<Any, Any>())
        Collections.synchronizedMap(HashMap<Any, Any>())
        Collections.synchronizedMap(HashMap<Any, Any>())
        ArrayList<Any>()
        CallbacksDispatcher(this)
        CopyOnWriteArrayList<Any>()
        ManagerConsumer(this, 0)
        ManagerConsumer(this, 1)
        ManagerListener(1, this)
        ManagerListener(2, this)
        capacity = -1
        ArrayDeque<Any>()
        ManagerTask(16, this)
    }

    /**
     * Styler mode: it installs a `PlatformHandler` bound to this session on the channel and keeps
     * the delegate in `pending`.
     */
    constructor(activity: HostActivity, channel: PlatformChannel, delegate: HostActivity) {
        mode = 2
        handle = activity
        source = channel
        channel.platformHandler = PlatformHandler(1, this)
        pending = delegate
        capacity = 1280
    }

    /**
     * Builder mode: the provided set starts with `providedInterface` plus every entry of
     * `interfaces`, each of which must be non-null. Duplicates collapse because the set is a
     * `HashSet`.
     */
    constructor(providedInterface: Class<*>, interfaces: Array<Class<*>>) {
        mode = 0
        val provided = HashSet<Class<*>>()
        handle = provided
        source = HashSet<Dependency>()
        capacity = 0
        pending = HashSet<Class<*>>()
        provided.add(providedInterface)
        for (cls in interfaces) {
            Checks.checkNotNull(cls, "Null interface")
        }
        Collections.addAll(provided, *interfaces)
    }

    /**
     * Flow mode: the producer block is stored in both `pending` and `listener`, so `toString` and
     * `collectTo` read the same block.
     */
    constructor(block: suspend Producer.() -> Unit, context: CoroutineContext, bufferCapacity: Int, onBufferOverflow: OverflowPolicy) {
        mode = 3
        capacity = bufferCapacity
        this.pending = block
        this.source = onBufferOverflow
        this.handle = context
        this.listener = block
    }

    /**
     * Reply mode: it captures one upload attempt's reply, the batch of events sent and their
     * context, which `execute` uses later.
     */
    constructor(uploader: Uploader, reply: BackendReply, events: Iterable<*>, context: EventContext, attempt: Int) {
        mode = 1
        this.pending = events
        this.listener = context
        handle = uploader
        source = reply

        capacity = attempt
    }

    companion object {
        @JvmStatic
        fun isLoggingEnabled(level: Int): Boolean {
            // Checks the platform log level for the tag "FragmentManager"; a given `level` returns
            // true only if that tag is loggable at it.
            return Log.isLoggable("FragmentManager", level)
        }

        @JvmStatic
        fun isParentMenuVisible(fragment: Fragment?): Boolean {
            // A missing fragment counts as visible, so fragments without a parent still take part
            // in menu dispatch.
            if (fragment == null) {
                return true
            }
            return fragment.menuVisible
        }
    }

    /**
     * Rejects a dependency on any interface this component itself provides. An equal dependency
     * added twice is stored once, because the set is a `HashSet`.
     */
    fun add(dependency: Dependency) {
        if ((handle as HashSet<*>).contains(dependency.interfaceClass)) {
            throw IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.")
        }
        (source as HashSet<Dependency>).add(dependency)
    }

    override fun collect(collector: ValueCollector, continuation: Continuation<*>): Any? {
        // Runs the collect block in a fresh `ScopeJob` tied to the caller's continuation. The
        // result is `Unit` once the scope has finished, or `COROUTINE_SUSPENDED` while it or its
        // children are still running.
        val block = CollectBlock(collector, this, null)
        val scope = ScopeJob(continuation.context, continuation as ResumableFrame)
        val waiting = CompletionMarkers.WAITING_FOR_CHILDREN
        // Runs the collecting block inside its own scope and settles the scope with the outcome
        val result: Any? = try {
            block.invoke(scope, scope)
        } catch (failure: DispatchFailure) {
            // A dispatch failure completes the scope with the wrapped cause as a non-handled
            // failure. It retries while the state machine answers `RETRY`, runs `afterComplete`
            // only when it actually won the completion, and then rethrows the cause to the caller.
            val cause = failure.failure
            val completion = FailedCompletion(cause, false)
            var attempt: Any?
            do {
                attempt = scope.tryComplete(JobBase.STATE.get(scope), completion)
            } while (attempt === CompletionMarkers.RETRY)
            if (attempt !== CompletionMarkers.ALREADY_COMPLETING && attempt !== waiting) {
                scope.afterComplete(attempt)
            }
            throw cause
        } catch (e: Throwable) {
            // Any other throwable becomes the block's result as a failed completion, so
            // `completeOnce` below settles the scope with it and the later branch rethrows it.
            FailedCompletion(e, false)
        }
        var state: Any?
        if (result !== COROUTINE_SUSPENDED) {
            // `completeOnce` returns `WAITING_FOR_CHILDREN` while child jobs are still running;
            // the caller is then told the call is suspended.
            state = scope.completeOnce(result)
            if (state !== waiting) {
                if (state is FailedCompletion) {
                    throw state.error
                }
                // A boxed incomplete state is unwrapped to its inner value when that value is
                // non-null.
                val box = state as? IncompleteBox
                if (box != null) {
                    val inner = box.state
                    if (inner != null) {
                        state = inner
                    }
                }
            } else {
                state = COROUTINE_SUSPENDED
            }
        } else {
            state = COROUTINE_SUSPENDED
        }
        // Any finished value is reported as `Unit`; collecting yields no result of its own.
        return if (state !== COROUTINE_SUSPENDED) Unit else state
    }

    /**
     * Reply mode: it updates the event store from one upload reply and schedules the next attempt.
     */
    override fun execute(): Any? {
        val uploader = handle as Uploader
        val scheduler = uploader.scheduler
        val store = uploader.store
        val reply = source as BackendReply
        val events = pending as Iterable<*>
        val context = listener as EventContext
        val attempt = capacity
        val status = reply.status
        // On a transient error the batch stays stored. Its attempt counts are raised and events at
        // 16 or more attempts are dropped, both in one transaction, so a failure rolls back both
        // statements. The retry is then scheduled with the next attempt number, for example 3
        // becomes 4.
        if (status == ReplyStatus.TRANSIENT_ERROR) {
            val sqlStore = store as SqliteEventStore
            // An empty batch skips the SQL entirely and only reschedules.
            if (events.iterator().hasNext()) {
                val sql = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + SqliteEventStore.joinIds(events)
                val database: SQLiteDatabase = sqlStore.database()
                database.beginTransaction()
                try {
                    database.compileStatement(sql).execute()
                    database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
            scheduler.schedule(context, attempt + 1, false)
        } else {
            // Every other status removes the sent events, whether the upload succeeded or failed
            // permanently.
            val sqlStore = store as SqliteEventStore
            if (events.iterator().hasNext()) {
                val sql = "DELETE FROM events WHERE _id in " + SqliteEventStore.joinIds(events)
                sqlStore.database().compileStatement(sql).execute()
            }
            if (status == ReplyStatus.OK) {
                // Only a successful reply records when the next request may be made: the current
                // clock time plus the delay the backend sent.
                val nextTime = uploader.clock.currentTime() + reply.nextRequestDelayMillis
                sqlStore.saveNextRequest(NextRequest(nextTime, context))
            }
            val database: SQLiteDatabase = sqlStore.database()
            database.beginTransaction()
            var hasMore = false
            try {
                // If the context has no stored id, nothing can be pending for it. Otherwise a
                // single-row probe tells whether any event for this context is still stored.
                val contextId = SqliteEventStore.findContextId(database, context)
                if (contextId == null) {
                    hasMore = false
                } else {
                    val cursor: Cursor = sqlStore.database()
                        .rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1", arrayOf(contextId.toString()))
                    try {
                        hasMore = cursor.moveToNext()
                    } finally {
                        cursor.close()
                    }
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            // Remaining events start a new upload cycle at attempt 1 rather than continuing the
            // count.
            if (hasMore) {
                scheduler.schedule(context, 1, true)
            }
        }
        return null
    }

    /**
     * Requires a factory to have been assigned to `listener` before this call. The provided set
     * and dependency set are copied into new `HashSet`s, while `pending` is passed as is.
     */
    fun build(): Component {
        if (listener == null) {
            throw IllegalStateException("Missing required property: factory.")
        }
        return Component(
            HashSet(handle as HashSet<Class<*>>),
            HashSet(source as HashSet<Dependency>),
            capacity,
            listener as ComponentFactory,
            pending as HashSet<Class<*>>
        )
    }

    suspend fun collectTo(scope: Producer) {
        (pending as suspend Producer.() -> Unit).invoke(scope)
        if (!(scope as ProducerJob).channel.isClosedForSend) {
            throw IllegalStateException(
                "'awaitClose { yourCallbackOrListener.cancel() }' should be used in the end of callbackFlow block.\n" +
                        "Otherwise, a callback/listener may leak in case of external cancellation.\n" +
                        "See callbackFlow API documentation for the details."
            )
        }
    }

    fun dispatchModeChanged(recursive: Boolean) {
        // Child managers are visited only when `recursive` is true; with false the loop does
        // nothing.
        for (fragment in (source as FragmentStore).fragments()) {
            if (fragment != null && recursive) {
                fragment.childManager.dispatchModeChanged(true)
            }
        }
    }

    fun dispatchCreateMenus(): Boolean {
        // A capacity below 1 means there are no menus to create, so nothing is dispatched.
        if (capacity < 1) {
            return false
        }
        var createdMenus: ArrayList<Fragment>? = null
        var anyCreated = false
        for (fragment in (source as FragmentStore).fragments()) {
            // Only fragments whose parent menu is visible are asked, and each one whose child
            // manager created menus is recorded.
            if (fragment != null && isParentMenuVisible(fragment) && fragment.childManager.dispatchCreateMenus()) {
                if (createdMenus == null) {
                    createdMenus = ArrayList()
                }
                createdMenus.add(fragment)
                anyCreated = true
            }
        }
        val previous = pending as ArrayList<*>?
        if (previous != null) {
            for (index in 0 until previous.size) {
                val fragment = previous[index] as Fragment
                if (createdMenus == null || !createdMenus.contains(fragment)) {
                }
            }
        }
        // Stores the fragments that created menus in this call for the next call to compare
        // against, or null when none did.
        pending = createdMenus
        return anyCreated
    }

    fun dispatchWindowStateChanged(recursive: Boolean) {
        for (fragment in (source as FragmentStore).fragments()) {
            if (fragment != null && recursive) {
                fragment.childManager.dispatchWindowStateChanged(true)
            }
        }
    }

    /**
     * Stops at the first fragment whose child manager handles the selection, so later fragments
     * are not asked. Unlike the create and prepare calls, this does not check menu visibility.
     */
    fun dispatchItemSelected(): Boolean {
        if (capacity >= 1) {
            for (fragment in (source as FragmentStore).fragments()) {
                if (fragment != null && fragment.childManager.dispatchItemSelected()) {
                    return true
                }
            }
            return false
        } else {
            return false
        }
    }

    /**
     * Visits every eligible fragment even after one returns true, so all of them get the prepare
     * call.
     */
    fun dispatchPrepareMenus(): Boolean {
        if (capacity < 1) {
            return false
        }
        var prepared = false
        for (fragment in (source as FragmentStore).fragments()) {
            if (fragment != null && isParentMenuVisible(fragment) && fragment.childManager.dispatchPrepareMenus()) {
                prepared = true
            }
        }
        return prepared
    }

    fun applySystemChromeStyle(style: SystemChromeStyle) {
        lateinit var controller: InsetsControllerImpl
        val window: Window = (handle as Activity).window
        window.decorView
        // Picks the insets controller for the running API level: 35 and up, 30 and up, 26 and up,
        // or older.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            controller = InsetsControllerApi35(window)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            controller = InsetsControllerApi30(window)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            controller = InsetsControllerApi26(window)
        } else {
            controller = InsetsControllerPre26(window)
        }
        // Below API 30, the window must draw its own bar backgrounds and drop translucent bars, or
        // the colors set below have no effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        // A `DARK` icon brightness turns on light bars, which draw dark icons, and `LIGHT` turns
        // them off. A null value leaves the current setting unchanged, as it does for every style
        // field below.
        val statusBrightness = style.statusBarIconBrightness
        if (statusBrightness != null) {
            when (statusBrightness) {
                Brightness.DARK -> controller.setLightStatusBars(true)
                Brightness.LIGHT -> controller.setLightStatusBars(false)
                else -> {}
            }
        }
        val statusColor = style.statusBarColor
        if (statusColor != null) {
            window.setStatusBarColor(statusColor)
        }
        val statusContrast = style.statusBarContrastEnforced
        if (statusContrast != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(statusContrast)
        }
        // Navigation icon brightness and color are applied only on API 26 and up; on older devices
        // those fields are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val navigationBrightness = style.navigationBarIconBrightness
            if (navigationBrightness != null) {
                when (navigationBrightness) {
                    Brightness.DARK -> controller.setLightNavigationBars(true)
                    Brightness.LIGHT -> controller.setLightNavigationBars(false)
                    else -> {}
                }
            }
            val navigationColor = style.navigationBarColor
            if (navigationColor != null) {
                window.setNavigationBarColor(navigationColor)
            }
        }
        val dividerColor = style.navigationBarDividerColor
        if (dividerColor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setNavigationBarDividerColor(dividerColor)
        }
        val navigationContrast = style.navigationBarContrastEnforced
        if (navigationContrast != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(navigationContrast)
        }
        // Remembers the last style so `refreshSystemUi` can reapply it.
        listener = style
    }

    /**
     * Lists only non-default settings: a context other than the empty one, a capacity other than
     * -3, and an overflow policy other than `SUSPEND`. For example, capacity 64 with the other two
     * at their defaults gives "FlowSession[capacity=64]".
     */
    fun describeParams(): String {
        val overflow = source as OverflowPolicy
        val bufferCapacity: Int = capacity
        val list: ArrayList<String> = ArrayList(4)
        val context = handle as CoroutineContext
        if (context !== EmptyCoroutineContext) {
            list.add("context=$context")
        }
        if (bufferCapacity != -3) {
            list.add("capacity=$bufferCapacity")
        }
        if (overflow != OverflowPolicy.SUSPEND) {
            list.add("onBufferOverflow=$overflow")
        }

        return javaClass.simpleName + "[" + list.joinToString(", ") + "]"
    }

    fun refreshSystemUi() {
        (handle as Activity).window.decorView.setSystemUiVisibility(capacity)
        val style = listener as SystemChromeStyle?
        if (style != null) {
            applySystemChromeStyle(style)
        }
    }

    override fun toString(): String {
        // Mode 3 prints the block followed by its parameters, mode 4 prints the identity hash in
        // hex, and every other mode falls back to the default `toString`.
        when (mode) {
            3 -> {
                val sb = StringBuilder("block[")
                sb.append(pending)
                sb.append("] -> ")
                sb.append(describeParams())
                return sb.toString()
            }

            4 -> {
                val sb = StringBuilder(128)
                sb.append("FragmentManager")
                sb.append("{")
                sb.append(Integer.toHexString(System.identityHashCode(this)))
                sb.append(" in ")
                sb.append("null")
                sb.append("}")
                sb.append("}")
                return sb.toString()
            }

            else -> {
                return super.toString()
            }
        }

    }


}

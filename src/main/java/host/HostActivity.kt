/*
 * Creates a PlatformChannel and a FlowSession over this activity and that channel in onCreate.
 * After every resume, it asks that session to refresh the system UI.
 */
package host

import android.app.Activity
import android.os.Bundle
import app.util.FlowSession
import common.PlatformChannel

open class HostActivity : Activity() {
    lateinit var channel: PlatformChannel
    lateinit var plugin: FlowSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        channel = PlatformChannel()
        plugin = FlowSession(this, channel, this)
    }

    override fun onPostResume() {
        super.onPostResume()
        plugin.refreshSystemUi()
    }
}

/*
 * Fragment with a menu visibility flag and its own child FlowSession.
 */
package fragment

import app.util.FlowSession

open class Fragment {
    var menuVisible = true
    val childManager = FlowSession()
}

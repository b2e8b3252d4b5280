/*
 * The constructor takes a FlowSession and a kind but keeps neither.
 */
package fragment

import app.util.FlowSession

class ManagerConsumer(manager: FlowSession, kind: Int)

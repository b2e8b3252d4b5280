/*
 * Constructor takes a kind and a FlowSession; neither is kept, no members.
 */
package listeners

import app.util.FlowSession

class ManagerListener(kind: Int, manager: FlowSession)

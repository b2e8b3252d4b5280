/*
 * Constructor takes a FlowSession but keeps nothing; no members.
 */
package lifecycle

import app.util.FlowSession

class CallbacksDispatcher(manager: FlowSession)

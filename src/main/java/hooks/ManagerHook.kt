/*
 * Takes a FlowSession on construction, stores nothing, has no members.
 */
package hooks

import app.util.FlowSession

class ManagerHook(manager: FlowSession)

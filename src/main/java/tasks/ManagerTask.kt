/*
 * Constructor takes a kind and a FlowSession but keeps neither; no members.
 */
package tasks

import app.util.FlowSession

class ManagerTask(kind: Int, manager: FlowSession)

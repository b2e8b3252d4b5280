/*
 * Pairs an event context with its next request time.
 */
package storage

import transport.EventContext

class NextRequest(val time: Long, val context: EventContext)

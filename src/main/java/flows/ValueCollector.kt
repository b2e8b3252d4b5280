/*
 * Alias for a flow collector accepting values of any type, including null.
 */
package flows

import kotlinx.coroutines.flow.FlowCollector

typealias ValueCollector = FlowCollector<Any?>

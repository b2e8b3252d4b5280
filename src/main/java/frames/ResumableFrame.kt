/*
 * Alias for a continuation resumed with a result of any type.
 */
package frames

import kotlin.coroutines.Continuation

typealias ResumableFrame = Continuation<Any?>

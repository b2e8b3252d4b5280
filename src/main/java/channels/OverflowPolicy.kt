/*
 * Local alias for the coroutines library's buffer overflow policy enum.
 */
package channels

import kotlinx.coroutines.channels.BufferOverflow

typealias OverflowPolicy = BufferOverflow

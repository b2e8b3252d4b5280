/*
 * Identifies an upload context by backend name, compared by value as a data class.
 */
package transport

data class EventContext(val backendName: String)

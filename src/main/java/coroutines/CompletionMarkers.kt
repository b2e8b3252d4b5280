/*
 * Markers ScopeJob returns in place of a final state.
 */
package coroutines

enum class CompletionMarkers {
    RETRY,
    ALREADY_COMPLETING,
    WAITING_FOR_CHILDREN
}

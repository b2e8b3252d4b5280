package coroutines

/** A state that is not final yet; while children run it holds the proposed final state. */
class IncompleteBox(val state: Any?)

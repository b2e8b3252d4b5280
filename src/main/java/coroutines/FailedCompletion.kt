/*
 * Final job state holding an error and its handled flag.
 */
package coroutines

class FailedCompletion(val error: Throwable, val handled: Boolean)

/*
 * Runtime exception wrapping a failure, also exposed as a property.
 */
package coroutines

class DispatchFailure(val failure: Throwable) : RuntimeException(failure)

/*
 * Three reply outcomes: success, transient (retryable) error, and fatal error.
 */
package backend

enum class ReplyStatus {
    OK,
    TRANSIENT_ERROR,
    FATAL_ERROR
}

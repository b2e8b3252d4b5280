/*
 * Returns the value, or throws NullPointerException with the message if null.
 */
package support

object Checks {
    @JvmStatic
    fun <T> checkNotNull(value: T?, message: String): T {
        if (value == null) {
            throw NullPointerException(message)
        }
        return value
    }
}

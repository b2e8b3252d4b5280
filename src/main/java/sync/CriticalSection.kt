/*
 * Single method that runs a piece of work and returns its result.
 */
package sync

interface CriticalSection {
    fun execute(): Any?
}

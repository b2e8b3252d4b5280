package channels

interface Producer {
    suspend fun send(value: Any?)

    fun close(): Boolean

    /** Suspends until the channel is closed, then runs onClose. */
    suspend fun awaitClose(onClose: () -> Unit)
}

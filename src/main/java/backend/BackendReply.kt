/*
 * Pairs a reply status with the delay before the next request.
 */
package backend

class BackendReply(val status: ReplyStatus, val nextRequestDelayMillis: Long)

/*
 * Adapts a Producer as a flow collector by sending every emitted value to it.
 */
package flows

import channels.Producer
import kotlinx.coroutines.flow.FlowCollector

class SendingCollector(private val scope: Producer) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        scope.send(value)
    }
}

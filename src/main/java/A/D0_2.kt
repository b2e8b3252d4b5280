package A

import c0.a_2
import kotlinx.coroutines.flow.FlowCollector

class D0_2(private val scope: a_2) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        scope.send(value)
    }
}

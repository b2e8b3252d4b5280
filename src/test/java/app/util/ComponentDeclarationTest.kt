/*
 * Tests a FlowSession used as a component declaration, built from a main interface plus extra
 * interfaces and given dependencies and a factory. It checks the built component's contents and
 * the errors for a self-dependency, a missing factory and a null interface.
 */
package app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class ComponentDeclarationTest {
    interface A
    interface B
    interface C

    @Test
    fun buildsAComponentHoldingCopies() {
        val declaration = FlowSession(A::class.java, arrayOf(B::class.java))
        val dependency = Dependency(C::class.java)
        val factory = object : ComponentFactory {}
        declaration.add(dependency)
        declaration.listener = factory
        val component = declaration.build()
        // Added after build, so the assertions below show that the component kept its own copies
        // of the sets.
        declaration.add(Dependency(Runnable::class.java))

        assertEquals(setOf(A::class.java, B::class.java), component.providedInterfaces)
        assertEquals(setOf(dependency), component.dependencies)
        assertSame(factory, component.factory)
    }

    @Test
    fun refusesSelfDependencyMissingFactoryAndNullInterface() {
        assertThrows(IllegalArgumentException::class.java) {
            // B is also a provided interface, so depending on it is refused as a self-dependency.
            FlowSession(A::class.java, arrayOf(B::class.java)).add(Dependency(B::class.java))
        }
        val noFactory = assertThrows(IllegalStateException::class.java) { FlowSession(A::class.java, arrayOf()).build() }
        assertEquals("Missing required property: factory.", noFactory.message)
        @Suppress("UNCHECKED_CAST")
        val withNull = arrayOf(B::class.java, null) as Array<Class<*>>
        val nullInterface = assertThrows(NullPointerException::class.java) { FlowSession(A::class.java, withNull) }
        assertEquals("Null interface", nullInterface.message)
    }
}

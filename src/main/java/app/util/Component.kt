/*
 * Carries a component's provided interfaces, dependencies, instantiation kind, factory and
 * published events.
 */
package app.util

class Component(
    val providedInterfaces: Set<Class<*>>,
    val dependencies: Set<Dependency>,
    val instantiationKind: Int,
    val factory: ComponentFactory,
    val publishedEvents: Set<Class<*>>
)

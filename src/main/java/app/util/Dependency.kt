/*
 * Names the single interface class a component depends on.
 */
package app.util

class Dependency(val interfaceClass: Class<*>)

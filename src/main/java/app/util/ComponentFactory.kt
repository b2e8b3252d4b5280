/*
 * Memberless marker interface, kept as a built component's factory.
 */
package app.util

interface ComponentFactory

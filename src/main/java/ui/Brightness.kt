/*
 * Two icon brightness values, light or dark, used by system chrome styles.
 */
package ui

enum class Brightness {
    LIGHT,
    DARK
}

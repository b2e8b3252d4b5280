/*
 * Receives system chrome styles and passes each one on to its target FlowSession for applying.
 */
package io.flutter.plugin.platform

import app.util.FlowSession
import style.SystemChromeStyle

class PlatformHandler(val kind: Int, private val target: FlowSession) {
    fun setSystemChromeStyle(style: SystemChromeStyle) {
        target.applySystemChromeStyle(style)
    }
}

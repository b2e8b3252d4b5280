package io.flutter.plugin.platform

import app.util.FlowSession
import style.SystemChromeStyle

class p_2(val kind: Int, private val target: FlowSession) {
    fun setSystemChromeStyle(style: SystemChromeStyle) {
        target.applySystemChromeStyle(style)
    }
}

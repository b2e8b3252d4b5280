package insets

import android.view.View
import android.view.Window
import support.InsetsControllerImpl

/** Below 26 the navigation bar has no light setting, so only the status bar flag is set. */
open class InsetsControllerPre26(window: Window) : InsetsControllerImpl(window) {
    override fun setLightStatusBars(light: Boolean) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light)
    }

    override fun setLightNavigationBars(light: Boolean) {
    }

    protected fun setFlag(flag: Int, on: Boolean) {
        val decor = window.decorView
        val flags = decor.systemUiVisibility
        decor.systemUiVisibility = if (on) flags or flag else flags and flag.inv()
    }
}

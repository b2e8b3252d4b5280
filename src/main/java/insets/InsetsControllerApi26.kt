/*
 * Adds API 26's light navigation bar flag through the inherited decor-flag setter.
 */
package insets

import android.view.View
import android.view.Window

open class InsetsControllerApi26(window: Window) : InsetsControllerPre26(window) {
    override fun setLightNavigationBars(light: Boolean) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light)
    }
}

/*
 * From API 30, light bar icons are set through the window insets controller's appearance bits, not
 * decor flags.
 */
package insets

import android.view.Window
import android.view.WindowInsetsController
import support.InsetsControllerImpl

open class InsetsControllerApi30(window: Window) : InsetsControllerImpl(window) {
    override fun setLightStatusBars(light: Boolean) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light)
    }

    override fun setLightNavigationBars(light: Boolean) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light)
    }

    private fun setAppearance(appearance: Int, on: Boolean) {
        // The mask confines the change to this one bit: passing the bit sets it, passing 0 clears
        // it, and other appearance bits are kept.
        window.insetsController!!.setSystemBarsAppearance(if (on) appearance else 0, appearance)
    }
}

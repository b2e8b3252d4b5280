/*
 * Base for per-API setters of light status and navigation bar icons on a window.
 */
package support

import android.view.Window

abstract class InsetsControllerImpl(protected val window: Window) {
    abstract fun setLightStatusBars(light: Boolean)

    abstract fun setLightNavigationBars(light: Boolean)
}

/*
 * Optional colors, icon brightness and contrast enforcement for the status and navigation bars;
 * every field defaults to null.
 */
package style

import ui.Brightness

class SystemChromeStyle(
    val statusBarColor: Int? = null,
    val statusBarIconBrightness: Brightness? = null,
    val statusBarContrastEnforced: Boolean? = null,
    val navigationBarColor: Int? = null,
    val navigationBarIconBrightness: Brightness? = null,
    val navigationBarDividerColor: Int? = null,
    val navigationBarContrastEnforced: Boolean? = null
)

/*
 * Robolectric tests that send a SystemChromeStyle through the platform handler set up by
 * HostActivity and then inspect the window. The first test checks colors, appearance bits and
 * contrast flags, then checks that pause and resume restore the style. The second forces SDK_INT
 * to 29 to check the decor light-bar flags.
 */
package app.util

import android.os.Build
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import host.HostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import style.SystemChromeStyle
import ui.Brightness

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class SystemChromeTest {
    private val statusColor = 0xFF112233.toInt()

    @Test
    fun styleSentOverTheChannelSetsTheBarsAndComesBackOnResume() {
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        val window = controller.get().window
        // The handler is expected to be on the channel after setup; the !! fails the test if it is
        // not.
        controller.get().channel.platformHandler!!.setSystemChromeStyle(
            SystemChromeStyle(statusColor, Brightness.DARK, false, 0xFF445566.toInt(), Brightness.DARK, 0xFF778899.toInt(), true)
        )

        assertEquals(statusColor, window.statusBarColor)
        assertEquals(0xFF445566.toInt(), window.navigationBarColor)
        assertEquals(0xFF778899.toInt(), window.navigationBarDividerColor)
        // DARK icon brightness is expected to set the light-bar appearance bits, since light bars
        // carry dark icons. Masking checks only those two bits.
        val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        assertEquals(light, window.insetsController!!.systemBarsAppearance and light)
        assertFalse(window.isStatusBarContrastEnforced)
        assertTrue(window.isNavigationBarContrastEnforced)

        // Overwriting the color and clearing the decor flags means the resume below has to reapply
        // them.
        window.statusBarColor = 0xFFFF0000.toInt()
        window.decorView.systemUiVisibility = 0
        // The resume reaches HostActivity.onPostResume, whose refreshSystemUi call is expected to
        // restore the flags and the status color.
        controller.pause().resume()
        assertEquals(1280, window.decorView.systemUiVisibility)
        assertEquals(statusColor, window.statusBarColor)
    }

    @Test
    fun belowApi30IconBrightnessGoesThroughTheDecorFlags() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val handler = activity.channel.platformHandler!!
        val decor = activity.window.decorView
        val lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, so it is swapped through reflection and restored in
        // finally so that later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            handler.setSystemChromeStyle(SystemChromeStyle(statusBarIconBrightness = Brightness.DARK, navigationBarIconBrightness = Brightness.DARK))
            assertEquals(lightBars, decor.systemUiVisibility and lightBars)
            // The draws-system-bar-backgrounds window flag is expected to be on once a style is
            // applied.
            assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // LIGHT icons are expected to clear both light-bar flags again.
            handler.setSystemChromeStyle(SystemChromeStyle(statusBarIconBrightness = Brightness.LIGHT, navigationBarIconBrightness = Brightness.LIGHT))
            assertEquals(0, decor.systemUiVisibility and lightBars)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}

package host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start under Robolectric, standing in for Android: `mvn -B test -Dtest=HostActivityStart`. */
@RunWith(RobolectricTestRunner::class)
class HostActivityStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        println(activity.window.decorView.systemUiVisibility)
    }
}

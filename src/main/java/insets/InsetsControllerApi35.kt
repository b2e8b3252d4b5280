package insets

import android.view.Window

/** At 35 the bar appearance is set as from 30. */
open class InsetsControllerApi35(window: Window) : InsetsControllerApi30(window)

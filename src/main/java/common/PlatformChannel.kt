package common

import io.flutter.plugin.platform.PlatformHandler

/** The app's end of the platform channel; the engine that sends over it is a host, not part of the project. */
class PlatformChannel {
    var platformHandler: PlatformHandler? = null
}

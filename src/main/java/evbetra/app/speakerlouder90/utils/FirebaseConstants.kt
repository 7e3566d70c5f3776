package evbetra.app.speakerlouder90.utils

/**
 * Remote config values, set by ApplicationGlobal once the fetch completes. Until then they keep
 * these initial values.
 */
object FirebaseConstants {
    var BUTTON_CLICK_COUNT: Long = 0
    var SCREEN_OPEN_COUNT: Long = 0
    var FLOATING_WIDGET_APPS: String = ""
}

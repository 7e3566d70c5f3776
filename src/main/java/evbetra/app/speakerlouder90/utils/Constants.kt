package evbetra.app.speakerlouder90.utils

/**
 * Interstitial counters for this process, kept by CommonFunc.
 */
object Constants {
    var CURRENT_BUTTON_CLICK_COUNT: Int = 0
    var CURRENT_SCREEN_OPEN_COUNT: Int = 0
}

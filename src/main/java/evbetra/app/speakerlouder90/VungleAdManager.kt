package evbetra.app.speakerlouder90

import android.content.Context

/**
 * The ad-manager placeholder the app creates at start (ApplicationGlobal). The ad network behind it
 * is not part of this build (ads stand-in), so it takes the context and does nothing else.
 */
class VungleAdManager(context: Context)

package evbetra.app.speakerlouder90

import evbetra.app.speakerlouder90.utils.SharedPrefManager

object Options {
	/**
	 * Maps the stored "notification" choice to the notification mode of updateNotification. The
	 * Settings dialog stores its item index: "1" is "always" and gives 0 (always shown), "0" is
	 * "during active mode" and gives 1 (shown only while boost is active). A missing value counts
	 * as the first-run default "0".
	 */
	fun getNotify(session: SharedPrefManager?): Int {
		return if (session?.getString("notification") == "1") 0 else 1
	}
}

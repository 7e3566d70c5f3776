package evbetra.app.speakerlouder90

// What the Android build would generate; this Maven build makes the debug build.
object BuildConfig {
	const val BUILD_TYPE = "debug"
}

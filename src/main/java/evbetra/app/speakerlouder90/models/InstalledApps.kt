/*
 * Plain record for an app's name and package plus two mutable flags.
 */
package evbetra.app.speakerlouder90.models

data class InstalledApps(val appName: String, val packageName: String, var state: Boolean, var isUserEdited: Boolean)

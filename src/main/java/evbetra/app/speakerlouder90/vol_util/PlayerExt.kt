/*
 * Adds a Settings extension, setUpPlayer, with an empty body.
 */
package evbetra.app.speakerlouder90.vol_util

fun Settings.setUpPlayer(){
}

/*
 * Extension functions on AdvanceFragment keep the volume and booster dials, their on/off buttons
 * and saved preferences in step with systemVol and systemBoost. updateVol and updateBoost read a
 * value from the system object and set the seek bar one higher. Their progress overloads then turn
 * that progress into a knob angle and a percentage label. updateState reads the saved flags and
 * hands them to the state setters, which store the flag, swap the button image and pass the change
 * on. The booster setter also reapplies the boost, redraws its dial and reaches the service
 * through updateBoostService.
 */
package evbetra.app.speakerlouder90.vol_util

import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.ext.bind
import evbetra.app.speakerlouder90.ext.isMyServiceRunning
import evbetra.app.speakerlouder90.ext.sendMessage
import evbetra.app.speakerlouder90.ext.updateNotification
import evbetra.app.speakerlouder90.ext.updateService
import evbetra.app.speakerlouder90.fragments.AdvanceFragment
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.FirebaseUtil

fun AdvanceFragment.updateVol() {
    analogVolume?.progress = systemVol.updateUI() + 1
    // If the seek bar is null, the elvis fallback draws the dial as progress 0.
    updateVol(analogVolume?.progress ?: 0)
}

fun AdvanceFragment.updateVol(progress: Int) {
    // The angle is progress * 5.8 - 150, so progress 0 gives -150 degrees and 50 gives 140.
    ivAnalogVolume?.rotation = (progress.toFloat() * 5.8f) + -150
    // The label shows progress/50*100 - 2: progress 1 shows 0, 26 shows 50 and 51 shows 100.
    tvVolume?.text =
        "${activity?.resources?.getString(R.string.volume)} ${((progress.toFloat() / 50) * 100).toInt() - 2}"
}

fun AdvanceFragment.updateBoost() {
    analogBooster?.progress = systemBoost.updateUI() + 1
    updateBoost(analogBooster?.progress ?: 0)
}

fun AdvanceFragment.updateBoost(progress: Int) {
    ivAnalogBooster?.rotation = (progress.toFloat() * 5.8f) + -150
    tvBooster?.text =
        "${activity?.resources?.getString(R.string.booster)} ${((progress.toFloat() / 50) * 100).toInt() - 2}"
}

fun AdvanceFragment.updateState() {
    // A saved true means on, so it becomes switchOff = false. With no saved value, volume starts
    // off and booster starts on, because the defaults differ.
    if (sharedPrefManager.getBoolean("volume_state", false))
        updateVolumeState(false)
    else
        updateVolumeState(true)
    if (sharedPrefManager.getBoolean("booster_state", true))
        updateBoostState(false)
    else
        updateBoostState(true)


}

fun AdvanceFragment.updateVolumeState(switchOff: Boolean) {
    if (switchOff) {
        ivVolBackground?.setImageResource(R.drawable.button_off)
        // The stored flag is always the inverse of switchOff.
        sharedPrefManager.putBoolean("volume_state", false)
    } else {
        ivVolBackground?.setImageResource(R.drawable.button_on)
        sharedPrefManager.putBoolean("volume_state", true)
    }
    systemVol.updateState(switchOff)
}

fun AdvanceFragment.updateBoostState(switchOff: Boolean) {
    if (switchOff) {
        ivBoostBackground?.setImageResource(R.drawable.button_off)
        sharedPrefManager.putBoolean("booster_state", false)
    } else {
        ivBoostBackground?.setImageResource(R.drawable.button_on)
        sharedPrefManager.putBoolean("booster_state", true)
    }
    // The current boost value is reapplied before the dial is redrawn from it.
    systemBoost.updateSystemBoost(systemBoost.updateUI())
    updateBoost()
    FirebaseUtil.checkForAppFlow(
        context,
        screenTag,
        "updateBoostState",
        "",
    )
    updateBoostService()
}

fun AdvanceFragment.updateBoostService(isEq: Boolean = false) {

    // A running service is sent a message. Otherwise updateService receives whether boost or EQ is
    // active.
    if ((activity as? MainActivity)?.isMyServiceRunning() == true) {
        FirebaseUtil.checkForAppFlow(
            context,
            screenTag,
            "updateBoostService",
            "sendMessage"
        )
        // The activity binds first when it has no messenger yet.
        if ((activity as? MainActivity)?.messenger == null) {
            (activity as? MainActivity)?.bind()
        }
        // isEq reloads the bands. Otherwise the boost settings are reloaded and the notification
        // refreshed.
        if (isEq) {
            (activity as? MainActivity)?.sendMessage(SpeakerBoostService.MSG_RELOAD_EQ, 0, 0)
        } else {

            (activity as? MainActivity)?.sendMessage(SpeakerBoostService.MSG_RELOAD_SETTINGS, 0, 0)
            (activity as? MainActivity)?.updateNotification()
        }

    } else {
        FirebaseUtil.checkForAppFlow(
            context,
            screenTag,
            "updateBoostService",
            "UpdateService ${setting.isBoostActive} || ${setting.isEqActive}"
        )
        (activity as? MainActivity)?.updateService(setting.isBoostActive || setting.isEqActive)
    }
}

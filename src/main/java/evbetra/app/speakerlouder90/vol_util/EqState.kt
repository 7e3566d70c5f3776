/*
 * Extension functions on AdvanceFragment keep the five equalizer seek bars, their labels and the
 * on/off image in step with values in sharedPrefManager and setting. Each bar runs from 0 to
 * rangeHigh minus rangeLow, so a band level is shifted by rangeLow before it is shown.
 * updateEqState reads the saved "eq_state" flag and passes its inverse to eqState. Call eqRange
 * before updateEQSeekBar, because a SeekBar clamps progress to its current max.
 */
package evbetra.app.speakerlouder90.vol_util

import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.fragments.AdvanceFragment
import evbetra.app.speakerlouder90.utils.FirebaseUtil

fun AdvanceFragment.eqRange(){
    // With rangeLow -15 and rangeHigh 15, each bar gets max 30.
    val dif=setting.rangeHigh-setting.rangeLow
    seekBarEq1?.max=dif
    seekBarEq2?.max=dif
    seekBarEq3?.max=dif
    seekBarEq4?.max=dif
    seekBarEq5?.max=dif
}
/**
 * false switches the equalizer on; true switches it off and resets all five bands to the stored
 * defaults.
 */
fun AdvanceFragment.eqState(switchOff: Boolean){
    if (!switchOff){
        ivEqBackground?.setImageResource(R.drawable.button_on)
        sharedPrefManager.putBoolean("eq_state", true)
    }else {
        ivEqBackground?.setImageResource(R.drawable.button_off)
        sharedPrefManager.putBoolean("eq_state", false)
        // The defaults are read first and then written over the current band keys, and only after
        // that are the bars refreshed.
        val defaultEq1 = sharedPrefManager.getInt("default_eq_1")
        val defaultEq2 = sharedPrefManager.getInt("default_eq_2")
        val defaultEq3 = sharedPrefManager.getInt("default_eq_3")
        val defaultEq4 = sharedPrefManager.getInt("default_eq_4")
        val defaultEq5 = sharedPrefManager.getInt("default_eq_5")
        sharedPrefManager.putInt("equ_1",defaultEq1)
        sharedPrefManager.putInt("equ_2",defaultEq2)
        sharedPrefManager.putInt("equ_3",defaultEq3)
        sharedPrefManager.putInt("equ_4",defaultEq4)
        sharedPrefManager.putInt("equ_5",defaultEq5)
        updateEQSeekBar()
        FirebaseUtil.checkForAppFlow(context, screenTag ,"eqState","")
        updateBoostService(true)
    }

}
fun AdvanceFragment.updateEQSeekBar() {
    setting.loadEq(sharedPrefManager )
    // Turns a band level into a bar position: with rangeLow -15, a band of 0 becomes progress 15.
    seekBarEq1?.progress=setting.band[0]-setting.rangeLow
    seekBarEq2?.progress=setting.band[1]-setting.rangeLow
    seekBarEq3?.progress=setting.band[2]-setting.rangeLow
    seekBarEq4?.progress=setting.band[3]-setting.rangeLow
    seekBarEq5?.progress=setting.band[4]-setting.rangeLow
}
fun AdvanceFragment.updateEqState() {
    // A stored true calls eqState(false), which only redraws the on image and saves true again. A
    // stored false runs the full reset.
    if (sharedPrefManager.getBoolean("eq_state")) {
        eqState(false)
    } else {
        eqState(true)
    }
}

fun AdvanceFragment.updateEqText() {
    // Labels are filled by position. Entries after the fifth are ignored, and if there are fewer
    // than five strings, the remaining labels keep their text.
    if (setting.eqStrings.isNotEmpty()) {
        for (value in setting.eqStrings.withIndex()){
            if(value.index == 0){
                tvEq1?.text = value.value
            }
            if(value.index == 1){
                tvEq2?.text = value.value
            }
            if(value.index == 2){
                tvEq3?.text = value.value
            }
            if(value.index == 3){
                tvEq4?.text = value.value
            }
            if(value.index == 4){
                tvEq5?.text = value.value
            }
        }

    }

}

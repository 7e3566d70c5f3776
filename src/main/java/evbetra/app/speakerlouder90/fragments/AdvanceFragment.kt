/*
 * Runs the advanced sound screen: a five-band equalizer of vertical seek bars, two rotary
 * controllers for volume and boost, on/off toggles for each, and previous/play-pause/next buttons
 * for the current media player. User input is stored under SharedPrefManager keys such as "equ_1"
 * to "equ_5", "eq_state", "volume_state" and "booster_state", then handed to the host activity's
 * SystemVol and SystemBoost or to the vol_util helpers. onCreateView must run initUtils before
 * setUpViews, because setUpViews reads the captured activity. onResume and onHiddenChanged re-sync
 * every control from stored state, and they call playerState with a title refresh while no
 * transport controls are held. The fragment only works inside MainActivity, whose settings,
 * systemVol, systemBoost and showcase sequence it borrows.
 */
package evbetra.app.speakerlouder90.fragments

import android.app.Activity
import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar

import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.ext.premiumPopup
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.FirebaseUtil
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.Settings
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemVol
import evbetra.app.speakerlouder90.vol_util.playerState
import evbetra.app.speakerlouder90.vol_util.updateEqState
import evbetra.app.speakerlouder90.vol_util.updateEqText
import evbetra.app.speakerlouder90.vol_util.eqRange
import evbetra.app.speakerlouder90.vol_util.updateEQSeekBar
import evbetra.app.speakerlouder90.vol_util.eqState
import evbetra.app.speakerlouder90.vol_util.updateState
import evbetra.app.speakerlouder90.vol_util.updateVol
import evbetra.app.speakerlouder90.vol_util.updateBoost
import evbetra.app.speakerlouder90.vol_util.updateBoostService
import evbetra.app.speakerlouder90.vol_util.updateBoostState
import evbetra.app.speakerlouder90.vol_util.updateVolumeState

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape

class AdvanceFragment : Fragment() {


    /**
     * Host activity, set in initUtils. Inside this class the name context refers to this property,
     * not to Fragment's own context.
     */
    private lateinit var context: Activity
    lateinit var sharedPrefManager: SharedPrefManager
    lateinit var setting: Settings
    lateinit var systemVol: SystemVol
    lateinit var systemBoost: SystemBoost
    lateinit var componentsName: ComponentName
    /**
     * Source of playback state and title metadata. It stays null until setMediaController is
     * called, and every use is a safe call, so a null controller just skips the work.
     */
    internal var mediaController: MediaController? = null
    /**
     * Transport controls used by the three media buttons. A null value here is the signal, checked
     * in several places, to call playerState again.
     */
    internal var mediaPlayer: MediaController.TransportControls? = null
    internal var seekBarEq1: VerticalSeekBar? = null
    internal var seekBarEq2: VerticalSeekBar? = null
    internal var seekBarEq3: VerticalSeekBar? = null
    internal var seekBarEq4: VerticalSeekBar? = null
    internal var seekBarEq5: VerticalSeekBar? = null
    internal var analogVolume: AnalogController? = null
    internal var analogBooster: AnalogController? = null
    private var btnRemoveAds: Button? = null
    private var tvSongName: TextView? = null
    private var ivPlayPause: ImageView? = null
    internal var tvEq1: TextView? = null
    internal var tvEq2: TextView? = null
    internal var tvEq3: TextView? = null
    internal var tvEq4: TextView? = null
    internal var tvEq5: TextView? = null
    internal var ivEqBackground: ImageView? = null
    private var tvEqOff: TextView? = null
    private var tvEqOn: TextView? = null
    internal var ivVolBackground: ImageView? = null
    private var tvVolOff: TextView? = null
    private var tvVolOn: TextView? = null
    internal var ivBoostBackground: ImageView? = null
    private var tvBoostOff: TextView? = null
    private var tvBoostOn: TextView? = null
    internal var ivAnalogVolume: ImageView? = null
    internal var tvVolume: TextView? = null
    internal var ivAnalogBooster: ImageView? = null
    internal var tvBooster: TextView? = null
    /**
     * Starts true and is cleared by addUserManual, so the showcase tour is queued at most once per
     * fragment instance.
     */
    private var flagUserManual = true
    /**
     * Tag for the log helper and the screen name passed to every FirebaseUtil.checkForAppFlow
     * event.
     */
    internal val screenTag = "AdvanceBoostFragment"

    /**
     * One listener for all buttons, dispatched by view id. The on/off handlers return early when
     * the stored state already matches, so a performClick from the listeners below only has an
     * effect when the state really changes.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            val id = view?.id
            if (id == R.id.iv_previous) {
                previousSong()
            } else if (id == R.id.iv_play_pause) {
                playPauseSong()
            } else if (id == R.id.iv_next) {
                nextSong()
            } else if (id == R.id.tv_equalizer_off) {
                equalizerOff()
            } else if (id == R.id.tv_equalizer_on) {
                equalizerOn()
            } else if (id == R.id.tv_volume_off) {
                volumeOff()
            } else if (id == R.id.tv_volume_on) {
                volumeOn()
            } else if (id == R.id.tv_booster_off) {
                boostOff()
            } else if (id == R.id.tv_booster_on) {
                boostOn()
            } else if (id == R.id.btn_removeAds) {
                (activity as? MainActivity)!!.apply {
                    premiumPopup()
                }
            }
        }

    }

    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Moving any band while the equalizer is stored as off first clicks the On label. That
            // runs equalizerOn through clickListener before the new band value is stored.
            if (fromUser && !sharedPrefManager.getBoolean("eq_state")) {
                tvEqOn?.performClick()
            }
            if (fromUser) {
                // Seek bar progress starts at 0, so rangeLow is added to store the band in the
                // settings range. For example, if rangeLow were -15, progress 20 would store 5.
                // Bands are told apart by reference equality with the five fields.
                if (seekBar == seekBarEq1) {
                    sharedPrefManager.putInt("equ_1", progress + setting.rangeLow)
                } else if (seekBar == seekBarEq2) {
                    sharedPrefManager.putInt("equ_2", progress + setting.rangeLow)
                } else if (seekBar == seekBarEq3) {
                    sharedPrefManager.putInt("equ_3", progress + setting.rangeLow)
                } else if (seekBar == seekBarEq4) {
                    sharedPrefManager.putInt("equ_4", progress + setting.rangeLow)
                } else if (seekBar == seekBarEq5) {
                    sharedPrefManager.putInt("equ_5", progress + setting.rangeLow)
                }
            }
            // This runs for programmatic changes too (fromUser false), so restoring the bars from
            // stored values also logs and calls updateBoostService(true).
            FirebaseUtil.checkForAppFlow(activity, screenTag, "boost_progress", "$progress")
            updateBoostService(true)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {

        }

        // Fires once when a drag ends, not on every progress step.
        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            CommonFunc.showInterstitialButtonClick(context)
        }
    }

    private val analogListener = object : AnalogController.OnProgressChangeListener {

        // id 1 is the volume dial and id 2 the booster dial, as registered in setUpViews.
        override fun onProgressChanged(progress: Int, id: Int) {
            if (id == 1) {
                if (!sharedPrefManager.getBoolean("volume_state")) {
                    tvVolOn?.performClick()
                }
                updateVol(progress)
                // Dial values sit one above the system value: dial 1 sets system volume 0.
                systemVol.updateSystemVol(progress - 1)
                FirebaseUtil.checkForAppFlow(activity, screenTag, "volume_progress", "$progress")
            } else if (id == 2) {
                if (!sharedPrefManager.getBoolean("volume_state")) {
                    tvVolOn?.performClick()
                }
                // When the key is absent, booster_state counts as true, so the first turn of the
                // dial does not click On.
                if (!sharedPrefManager.getBoolean("booster_state", true)) {
                    tvBoostOn?.performClick()
                }
                // The cap is half of the stored string. For example, "60" gives 30. A stored value
                // that is not numeric makes toInt() throw.
                val maxBoost = sharedPrefManager.getString("maximumBoost2").toInt() / 2

                updateBoost(progress)
                // Past the cap the dial is pushed back to maxBoost + 1, which undoes the raw
                // updateBoost(progress) just above. With maxBoost 30 and progress 35, the dial and
                // display show 31 and the system boost is held at 30.
                if (progress > maxBoost) {
                    analogBooster?.progress = maxBoost + 1
                    updateBoost(maxBoost + 1)

                    // The system boost is set to the cap, unless updateUI() already reports it.
                    if (systemBoost.updateUI() != maxBoost) {
                        systemBoost.updateSystemBoost(maxBoost)
                    }
                } else {
                    // This keeps the one-step offset. Progress 20 sets 19, and progress 31
                    // (exactly cap + 1) also lands here and sets 30, the same as the capped
                    // branch.
                    systemBoost.updateSystemBoost(progress - 1)
                }

                // Logs the dial's value after capping, not the raw progress.
                FirebaseUtil.checkForAppFlow(
                    activity, screenTag, "boost_progress",
                    "${analogBooster?.progress}"
                )
                // Called with no argument here, while the equalizer listener passes true.
                updateBoostService()
            }
        }

    }

    /**
     * A metadata change refreshes the title. Only the paused and playing states swap the icon, so
     * any other state or a null state leaves it as it is. The callback is exposed through
     * getMediaCallBack.
     */
    internal val mediaCallBack: MediaController.Callback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            super.onMetadataChanged(metadata)
            updateText()
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            super.onPlaybackStateChanged(state)
            if (state?.state == PlaybackState.STATE_PAUSED) {
                ivPlayPause?.setImageResource(R.drawable.play_on)
            } else if (state?.state == PlaybackState.STATE_PLAYING) {
                ivPlayPause?.setImageResource(R.drawable.pause_on)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view from the superclass call is ignored. initUtils must come first because
        // setUpViews reads context.theme, and the listeners read sharedPrefManager and setting.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_advance, container, false)
        initUtils()
        setUpViews(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only a fragment that becomes visible is refreshed. Hiding does nothing.
        if (!hidden) {
            updateVolBoost()
            updateEq()
            if (mediaPlayer == null) {
                playerState {
                    updateText()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // A missing key counts as no premium pass, so the ad view and the Remove Ads button are
        // shown.
        val premiumPass = sharedPrefManager.getBoolean("premiumpass", false)

        if (premiumPass) {
            (activity as? MainActivity)?.apply {
                adView?.visibility = View.GONE
            }
            btnRemoveAds?.visibility = View.GONE
        } else {
            (activity as? MainActivity)?.apply {
                adView?.visibility = View.VISIBLE
            }
            btnRemoveAds?.visibility = View.VISIBLE
        }

        // This runs after the button's visibility has been set above, because addUserManual picks
        // its tour steps from that visibility.
        if (flagUserManual) {
            addUserManual()
        }
        updateVolBoost()
        updateEq()
        // With no transport controls yet, playerState is asked for the player and the title is
        // refreshed in its callback. A hidden fragment asks when it is shown (onHiddenChanged).
        if (mediaPlayer == null && !isHidden) {
            playerState {
                updateText()
            }
        }
    }

    /**
     * When there is no player, playerState is called with a title refresh. The skip below then
     * uses mediaPlayer as it stands afterwards, so if it is still null the press only shows the
     * interstitial.
     */
    private fun nextSong() {
        CommonFunc.showInterstitialButtonClick(context)
        if (mediaPlayer == null) {
            playerState {
                updateText()
            }
        }
        mediaPlayer?.skipToNext()
    }

    private fun playPauseSong() {
        CommonFunc.showInterstitialButtonClick(context)
        if (mediaPlayer == null) {
            playerState {
                updateText()
            }
        }
        // A null controller or state counts as not playing, so in that case the button sends play.
        if (mediaController?.playbackState?.state == PlaybackState.STATE_PLAYING) {
            mediaPlayer?.pause()
        } else {
            mediaPlayer?.play()
        }

    }


    private fun previousSong() {
        CommonFunc.showInterstitialButtonClick(context)
        if (mediaPlayer == null) {
            playerState {
                updateText()
            }
        }
        mediaPlayer?.skipToPrevious()

    }

    /**
     * Acts only while the stored state is off. eqState receives the stored value from before the
     * change (false). equalizerOff mirrors this with true.
     */
    private fun equalizerOn() {
        if (!sharedPrefManager.getBoolean("eq_state")) {

            CommonFunc.showInterstitialButtonClick(context)
            eqState(false)
        }
    }

    private fun equalizerOff() {
        if (sharedPrefManager.getBoolean("eq_state")) {

            CommonFunc.showInterstitialButtonClick(context)
            eqState(true)
        }
    }

    /**
     * Same guard pattern as the equalizer. updateVolumeState gets the current stored value, which
     * is false here and true in volumeOff.
     */
    private fun volumeOn() {
        if (!sharedPrefManager.getBoolean("volume_state")) {
            CommonFunc.showInterstitialButtonClick(context)
            updateVolumeState(false)
        }
    }

    private fun volumeOff() {
        if (sharedPrefManager.getBoolean("volume_state")) {
            CommonFunc.showInterstitialButtonClick(context)
            updateVolumeState(true)
        }
    }

    private fun boostOn() {
        // The default true means that with no stored key the boost counts as on and this does
        // nothing.
        if (!sharedPrefManager.getBoolean("booster_state", true)) {
            CommonFunc.showInterstitialButtonClick(context)
            // Boost can only be switched on while volume is on. Otherwise a toast is shown and
            // updateBoostState is not called.
            if (sharedPrefManager.getBoolean("volume_state")) {
                updateBoostState(false)
            } else {
                Toast.makeText(activity, R.string.e_volume_off, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun boostOff() {
        // Uses the same default of true as boostOn, so with no stored key Off takes effect.
        if (sharedPrefManager.getBoolean("booster_state", true)) {
            CommonFunc.showInterstitialButtonClick(context)
            updateBoostState(true)
        }
    }

    private fun initUtils() {
        log("initUtils")
        // activity!! throws if the fragment is not attached. The casts below throw unless the host
        // is MainActivity, and the !! on the shared preference manager throws if ApplicationGlobal
        // has none.
        context = activity!!
        sharedPrefManager = ApplicationGlobal.instance?.sharedPrefManager!!
        setting = (context as MainActivity).settings
        systemVol = (context as MainActivity).systemVol
        systemBoost = (context as MainActivity).systemBoost
    }

    /**
     * Looks up every view once per created view. All five bars share seekBarChangeListener, and
     * both dials share analogListener.
     */
    private fun setUpViews(view: View) {
        log("setUpViews")
        tvSongName = view.findViewById(R.id.tv_music_title)
        ivPlayPause = view.findViewById<ImageView>(R.id.iv_play_pause)
        seekBarEq1 = view.findViewById<VerticalSeekBar>(R.id.sb_1)
        seekBarEq2 = view.findViewById<VerticalSeekBar>(R.id.sb_2)
        seekBarEq3 = view.findViewById(R.id.sb_3)
        seekBarEq4 = view.findViewById<VerticalSeekBar>(R.id.sb_4)
        seekBarEq5 = view.findViewById<VerticalSeekBar>(R.id.sb_5)

        tvEq1 = view.findViewById(R.id.tv_sb_1)
        tvEq2 = view.findViewById(R.id.tv_sb_2)
        tvEq3 = view.findViewById(R.id.tv_sb_3)
        tvEq4 = view.findViewById(R.id.tv_sb_4)
        tvEq5 = view.findViewById(R.id.tv_sb_5)

        ivEqBackground = view.findViewById(R.id.iv_equalizer_state)
        tvEqOff = view.findViewById(R.id.tv_equalizer_off)
        tvEqOn = view.findViewById(R.id.tv_equalizer_on)

        ivVolBackground = view.findViewById(R.id.iv_mute_state)
        tvVolOff = view.findViewById(R.id.tv_volume_off)
        tvVolOn = view.findViewById(R.id.tv_volume_on)

        ivBoostBackground = view.findViewById(R.id.iv_boost_state)
        tvBoostOff = view.findViewById(R.id.tv_booster_off)
        tvBoostOn = view.findViewById(R.id.tv_booster_on)

        analogVolume = view.findViewById(R.id.analog_volume)
        ivAnalogVolume = view.findViewById(R.id.iv_volume_indicator)
        tvVolume = view.findViewById(R.id.tv_volume_value)

        analogBooster = view.findViewById(R.id.analog_booster)
        ivAnalogBooster = view.findViewById(R.id.iv_booster_indicator)
        tvBooster = view.findViewById(R.id.tv_booster_value)

        btnRemoveAds = view.findViewById(R.id.btn_removeAds)

        // Listeners
        view.findViewById<ImageView>(R.id.iv_previous).setOnClickListener(clickListener)
        ivPlayPause?.setOnClickListener(clickListener)
        view.findViewById<ImageView>(R.id.iv_next).setOnClickListener(clickListener)
        tvEqOff?.setOnClickListener(clickListener)
        tvEqOn?.setOnClickListener(clickListener)
        tvVolOff?.setOnClickListener(clickListener)
        tvVolOn?.setOnClickListener(clickListener)
        tvBoostOff?.setOnClickListener(clickListener)
        tvBoostOn?.setOnClickListener(clickListener)
        btnRemoveAds?.setOnClickListener(clickListener)
        seekBarEq1?.setOnSeekBarChangeListener(seekBarChangeListener)
        seekBarEq2?.setOnSeekBarChangeListener(seekBarChangeListener)
        seekBarEq3?.setOnSeekBarChangeListener(seekBarChangeListener)
        seekBarEq4?.setOnSeekBarChangeListener(seekBarChangeListener)
        seekBarEq5?.setOnSeekBarChangeListener(seekBarChangeListener)

        // The ids 1 and 2 are the values analogListener branches on.
        analogVolume?.setOnProgressChangedListener(analogListener, 1)
        analogBooster?.setOnProgressChangedListener(analogListener, 2)

        // The selected state is what lets a TextView scroll as a marquee, when its layout enables
        // that.
        tvSongName?.isSelected = true

        // From API 23 the colors are resolved against the activity theme. Older versions use the
        // single-argument getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            analogVolume?.selectedColor = (
                resources.getColor(
                    R.color.theme_blue,
                    context.theme
                )
            )
            analogBooster?.selectedColor = (
                resources.getColor(
                    R.color.pink,
                    context.theme
                )
            )

        } else {
            analogVolume?.selectedColor = resources.getColor(R.color.theme_blue)
            analogBooster?.selectedColor = resources.getColor(R.color.pink)
        }
    }

    private fun addUserManual() {
        // Items are added to the activity's shared sequence and then started. The Remove Ads step
        // is built by hand to use a rectangle the size of the button, read when this method runs.
        val materialShowcaseSequence = (activity as? MainActivity)?.materialShowcaseSequence!!
        materialShowcaseSequence.addSequenceItem(
            (activity as? MainActivity)?.ivContactSupport,
            getString(R.string.um_intercom),
            getString(R.string.next)
        )
        // With the button visible the tour has three steps. Otherwise the settings step uses the
        // got_it text, since it is the last one.
        if (btnRemoveAds?.visibility == View.VISIBLE) {
            (activity as? MainActivity)?.materialShowcaseSequence!!.addSequenceItem(
                (activity as? MainActivity)?.ivSettings,
                getString(R.string.um_settings),
                getString(R.string.next)
            )
            (activity as? MainActivity)?.materialShowcaseSequence!!.addSequenceItem(
                MaterialShowcaseView.Builder(activity)
                    .setTarget(btnRemoveAds!!)
                    .setDismissText(getString(R.string.got_it))
                    .setContentText(getString(R.string.um_premium))
                    .setShape(RectangleShape(btnRemoveAds!!.width, btnRemoveAds!!.height))
                    .build()
            )
        } else {
            (activity as? MainActivity)?.materialShowcaseSequence!!.addSequenceItem(
                (activity as? MainActivity)?.ivSettings,
                getString(R.string.um_settings),
                getString(R.string.got_it)
            )
        }
        (activity as? MainActivity)?.materialShowcaseSequence!!.start()
        // Cleared only after start(), so a throw above leaves the tour to be retried on the next
        // onResume.
        flagUserManual = false
    }

    /**
     * Re-syncs the toggles first, then the volume and boost dials. Both onResume and
     * onHiddenChanged call it.
     */
    fun updateVolBoost() {
        updateState()
        updateVol()
        updateBoost()
    }

    /**
     * Does nothing without a controller. Missing metadata sets a null text, which blanks the
     * title.
     */
    private fun updateText() {
        mediaController?.apply {
            tvSongName?.apply {
                text = metadata?.getText(MediaMetadata.METADATA_KEY_TITLE)
            }
        }
    }

    /**
     * The equalizer state, labels, range and bars are refreshed in that order, and updateMusic
     * runs last to reset the play/pause icon.
     */
    private fun updateEq() {
        updateEqState()
        updateEqText()
        eqRange()
        updateEQSeekBar()
        updateMusic()
    }

    private fun updateMusic() {
        // The icon follows systemVol.am.isMusicActive rather than mediaController, so it can be
        // set before any controller exists. mediaCallBack may change it later.
        if (systemVol.am.isMusicActive) {
            ivPlayPause?.setImageResource(R.drawable.pause_on)
        } else {
            ivPlayPause?.setImageResource(R.drawable.play_on)
        }
    }

    /**
     * Plain accessors over the view and media fields. The setters only replace the reference: they
     * do not attach listeners or update the view.
     */
    fun getBtnRemoveAds(): Button? {
        return btnRemoveAds
    }

    fun setBtnRemoveAds(btnRemoveAds: Button?) {
        this.btnRemoveAds = btnRemoveAds
    }

    fun getIvEqBackground(): ImageView? {
        return ivEqBackground
    }

    fun setIvEqBackground(ivEqBackground: ImageView?) {
        this.ivEqBackground = ivEqBackground
    }

    fun getTvVolOn(): TextView? {
        return tvVolOn
    }

    fun setTvVolOn(tvVolOn: TextView?) {
        this.tvVolOn = tvVolOn
    }

    fun getIvVolBackground(): ImageView? {
        return ivVolBackground
    }

    fun setIvVolBackground(ivVolBackground: ImageView?) {
        this.ivVolBackground = ivVolBackground
    }

    fun getIvBoostBackground(): ImageView? {
        return ivBoostBackground
    }

    fun setIvBoostBackground(ivBoostBackground: ImageView?) {
        this.ivBoostBackground = ivBoostBackground
    }

    fun getScreenTag(): String {
        return screenTag
    }

    fun getMediaController(): MediaController? {
        return mediaController
    }

    fun setMediaController(mediaController: MediaController?) {
        this.mediaController = mediaController
    }

    fun getMediaPlayer(): MediaController.TransportControls? {
        return mediaPlayer
    }

    /**
     * Setting a non-null value stops the playerState calls in onResume, onHiddenChanged and the
     * transport handlers.
     */
    fun setMediaPlayer(mediaPlayer: MediaController.TransportControls?) {
        this.mediaPlayer = mediaPlayer
    }

    fun getMediaCallBack(): MediaController.Callback {
        return mediaCallBack
    }

    fun getSeekBarEq1(): VerticalSeekBar? {
        return seekBarEq1
    }

    fun setSeekBarEq1(seekBarEq1: VerticalSeekBar?) {
        this.seekBarEq1 = seekBarEq1
    }

    fun getSeekBarEq2(): VerticalSeekBar? {
        return seekBarEq2
    }

    fun setSeekBarEq2(seekBarEq2: VerticalSeekBar?) {
        this.seekBarEq2 = seekBarEq2
    }

    fun getSeekBarEq3(): VerticalSeekBar? {
        return seekBarEq3
    }

    fun setSeekBarEq3(seekBarEq3: VerticalSeekBar?) {
        this.seekBarEq3 = seekBarEq3
    }

    fun getSeekBarEq4(): VerticalSeekBar? {
        return seekBarEq4
    }

    fun setSeekBarEq4(seekBarEq4: VerticalSeekBar?) {
        this.seekBarEq4 = seekBarEq4
    }

    fun getSeekBarEq5(): VerticalSeekBar? {
        return seekBarEq5
    }

    fun setSeekBarEq5(seekBarEq5: VerticalSeekBar?) {
        this.seekBarEq5 = seekBarEq5
    }

    fun getTvEq1(): TextView? {
        return tvEq1
    }

    fun setTvEq1(tvEq1: TextView?) {
        this.tvEq1 = tvEq1
    }

    fun getTvEq2(): TextView? {
        return tvEq2
    }

    fun setTvEq2(tvEq2: TextView?) {
        this.tvEq2 = tvEq2
    }

    fun getTvEq3(): TextView? {
        return tvEq3
    }

    fun setTvEq3(tvEq3: TextView?) {
        this.tvEq3 = tvEq3
    }

    fun getTvEq4(): TextView? {
        return tvEq4
    }

    fun setTvEq4(tvEq4: TextView?) {
        this.tvEq4 = tvEq4
    }

    fun getTvEq5(): TextView? {
        return tvEq5
    }

    fun setTvEq5(tvEq5: TextView?) {
        this.tvEq5 = tvEq5

    }

    fun getTvVolume(): TextView? {
        return tvVolume
    }

    fun setTvVolume(tvVolume: TextView?) {
        this.tvVolume = tvVolume
    }

    fun getAnalogVolume(): AnalogController? {
        return analogVolume
    }

    fun setAnalogVolume(analogVolume: AnalogController?) {
        this.analogVolume = analogVolume
    }


    fun getTvBooster(): TextView? {
        return tvBooster
    }

    fun setTvBooster(tvBooster: TextView?) {
        this.tvBooster = tvBooster
    }

    fun getAnalogBooster(): AnalogController? {
        return analogBooster
    }

    fun setAnalogBooster(analogBooster: AnalogController?) {
        this.analogBooster = analogBooster
    }

    fun getIvAnalogVolume(): ImageView? {
        return ivAnalogVolume
    }

    fun setIvAnalogVolume(ivAnalogVolume: ImageView?) {
        this.ivAnalogVolume = ivAnalogVolume
    }

    fun getIvAnalogBooster(): ImageView? {
        return ivAnalogBooster
    }

    fun setIvAnalogBooster(ivAnalogBooster: ImageView?) {
        this.ivAnalogBooster = ivAnalogBooster
    }

    /**
     * Every message is logged at error level and also added to the Crashlytics log, under
     * screenTag.
     */
    private fun log(msg: String, e: Throwable? = null) {
        Log.e(screenTag, msg, e)
        FirebaseCrashlytics.getInstance().log("E/$screenTag: $msg")
    }
}

/*
 * Runs as an accessibility service that draws a draggable floating ball over other apps. The ball
 * expands into two dials, one for music-stream volume and one for the booster level. The service
 * also takes over the hardware volume keys. onCreate loads preferences and helpers, then inflates
 * the views, but the views are attached to the window only later, from onAccessibilityEvent.
 * Window-state events record the foreground app, and updateFloatingWidgetState uses it with the
 * exclude list to show or hide the widget. Dial changes go through SystemVol and SystemBoost and
 * are pushed to SpeakerBoostService over a Messenger, while a coroutine timer collapses the widget
 * after inactivity.
 */
package evbetra.app.speakerlouder90.service

import android.accessibilityservice.AccessibilityService
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.Options
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SplashActivity
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.AppConstants
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.Settings
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemVol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

class FloatingWidgetService : AccessibilityService(), ServiceConnection,
    SharedPreferences.OnSharedPreferenceChangeListener {
    private var mWindowManager: WindowManager? = null
    /**
     * The "app_session" preferences, whose change listener is registered in initUtils and
     * unregistered in onDestroy.
     */
    private var mSharedPreferences: SharedPreferences? = null
    private var mSessionManager: SharedPrefManager? = null
    private var audioManager: AudioManager? = null
    private var settings: Settings? = null
    private var systemVol: SystemVol? = null
    private var systemBoost: SystemBoost? = null

    /**
     * Root of the inflated widget layout, holding both the ball and the expanded panel. It is
     * re-added in showExpandPart so that it stacks over vBackgroundDismiss.
     */
    private var vFloatingWidget: View? = null
    private var ivQuickBall: ImageView? = null
    private var clExpandedPart: ConstraintLayout? = null

    private var ivVolumeIndicator: ImageView? = null
    private var analogVolume: AnalogController? = null
    private var tvVolume: TextView? = null

    private var ivBoosterIndicator: ImageView? = null
    private var analogBooster: AnalogController? = null
    private var tvBooster: TextView? = null
    private var tvOpenApp: TextView? = null
    /**
     * A bare full-screen view that is attached only while the panel is expanded, so a tap outside
     * the widget collapses it.
     */
    private var vBackgroundDismiss: View? = null

    /**
     * Position of the widget window. It is replaced on every drag move, snapped to a side on
     * release and persisted. It stays null only if mSessionManager was null in setUpViews.
     */
    private var floatingWidgetParams: WindowManager.LayoutParams? = null

    /**
     * Exclude list read from "exclude_list" and passed to CommonFunc.getState. It is reloaded
     * whenever that key changes.
     */
    private val installedAppsList = ArrayList<InstalledApps>()
    /**
     * Last foreground package other than this app, and the target of drag-to-exclude. It stays
     * empty until the first window-state event arrives.
     */
    private var lastPackageName: String = ""
    /**
     * Package and class of the latest window-state event, including windows of this app itself.
     */
    private var currentPackageName: String = ""
    private var currentClassName: String = ""
    private var floatingIconSmallSize = 25
    private var floatingIconLargeSize = 40
    /**
     * Pending auto-hide coroutine. resetTimer cancels and replaces it, and a drag cancels it.
     */
    private var job: Job? = null
    /**
     * Drop target shown at bottom centre while the ball is dragged. Releasing the ball over it
     * excludes lastPackageName.
     */
    private var vExclude: View? = null

    /**
     * Set when the bind to SpeakerBoostService connects, and cleared on disconnect or in
     * stopService. While it is null, sendMessage sends nothing.
     */
    private var messenger: Messenger? = null

    /**
     * initUtils must run first: setUpViews reads the saved ball position through mSessionManager,
     * and its updateVolBoost needs systemVol and systemBoost.
     */
    override fun onCreate() {
        log("onCreate")
        initUtils()
        setUpViews()
    }

    /**
     * Each overlay is removed only if it is attached, because removeView throws for a view the
     * window manager does not hold.
     */
    override fun onDestroy() {
        log("onDestroy")
        super.onDestroy()
        mSharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        try {
            if (vFloatingWidget?.let { ViewCompat.isAttachedToWindow(it) } == true)
                mWindowManager?.removeView(vFloatingWidget)

            if (vBackgroundDismiss?.let { ViewCompat.isAttachedToWindow(it) } == true)
                mWindowManager?.removeView(vBackgroundDismiss)

            if (vExclude?.let { ViewCompat.isAttachedToWindow(it) } == true)
                mWindowManager?.removeView(vExclude)
            // Releases a bind() to SpeakerBoostService; throws IllegalArgumentException if none was made.
            unbindService(this)
        } catch (e: Exception) {
            log(e.message.toString())
            e.printStackTrace()
        }
    }

    /**
     * Either volume key switches the volume state on if it is off and refreshes both dials. It
     * then steps STREAM_MUSIC by one with the system volume UI and redraws the volume dial from
     * the new level. Any other key goes to the superclass.
     */
    override fun onKeyEvent(event: KeyEvent?): Boolean {
        log("onKeyEvent : ${event?.keyCode}")
        when (event?.keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // A press arrives as a down and an up event, and only the down one steps the
                // volume.
                if (event.action != KeyEvent.ACTION_DOWN) return true
                // The check is "== false", so nothing happens when mSessionManager is null.
                // tvVolOnPerformClick stores "volume_state" as true so that the key press takes
                // effect.
                if (mSessionManager?.getBoolean("volume_state") == false) {
                    tvVolOnPerformClick()
                }
                updateVolBoost()
                audioManager?.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI
                )
                CommonFunc.appStartVolLevel = true
                // The dial is redrawn after the step so it reads back the level that was just set.
                updateVol()
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (event.action != KeyEvent.ACTION_DOWN) return true
                if (mSessionManager?.getBoolean("volume_state") == false) {
                    tvVolOnPerformClick()
                }
                updateVolBoost()
                audioManager?.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI
                )
                CommonFunc.appStartVolLevel = true
                updateVol()
            }
            else -> return super.onKeyEvent(event)
        }
        // The key is consumed, so the system does not step the volume a second time.
        return true
    }

    /**
     * Any overlay not yet attached is added on each event. This is done here rather than in
     * onCreate because TYPE_ACCESSIBILITY_OVERLAY windows can only be added by a connected
     * accessibility service. After that, window-state changes update the tracked package and class
     * and recompute visibility.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        log("onAccessibilityEvent : event?.source!=null = ${event?.source != null} : package name = ${event?.packageName} : className = ${event?.className} : eventType = ${event?.eventType}")
        try {
            // "== false" skips the add when the view is null as well as when it is already
            // attached.
            if (vExclude?.let { ViewCompat.isAttachedToWindow(it) } == false) {
                mWindowManager?.addView(vExclude, getLayoutParams(gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                )
            }
            if (vFloatingWidget?.let { ViewCompat.isAttachedToWindow(it) } == false) {
                mWindowManager?.addView(vFloatingWidget, floatingWidgetParams)
            }
        } catch (e: Exception) {
            log(e.message.toString())
            e.printStackTrace()
        }
        // Only TYPE_WINDOW_STATE_CHANGED events with a source, a package and a class update the
        // tracking. Other events only trigger the attach step above.
        if (event?.source != null && event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.packageName != null && event.className != null) {
            currentPackageName = event.packageName as String
            currentClassName = event.className as String
            // Windows of this app leave lastPackageName pointing at the app underneath.
            if (event.packageName != packageName) {
                lastPackageName = event.packageName as String
            }
            updateFloatingWidgetState()
        }
    }


    /**
     * Returning true makes the system call onRebind when a client binds again, instead of onBind.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        log("onUnbind")
        return true
    }

    override fun onServiceConnected() {
        log("onServiceConnected")
        super.onServiceConnected()
    }

    /**
     * ServiceConnection callback for bind(), which wraps the SpeakerBoostService binder so that
     * sendMessage can reach it.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        log("connected")
        messenger = Messenger(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        log("disconnected")
        messenger = null
    }

    override fun onInterrupt() {
        log("onInterrupt")
    }

    /**
     * "vol_level" and "boostVAlue" redraw both dials through updateVolBoost,
     * "floating_widget_state" recomputes visibility, and "exclude_list" reloads the list. Other
     * keys are ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        log("onSharedPreferenceChanged : key = $key")
        when (key) {
            "vol_level" -> {
                updateVolBoost()
            }
            "boostVAlue" -> {
                updateVolBoost()
            }
            "floating_widget_state" -> {
                updateFloatingWidgetState()
            }
            "exclude_list" -> {
                // The "as?" cast falls back to an empty list when the stored value is missing or
                // is not an ArrayList.
                installedAppsList.clear()
                installedAppsList.addAll(
                    mSessionManager?.getListObject(
                        "exclude_list",
                        InstalledApps::class.java
                    ) as? ArrayList<InstalledApps> ?: ArrayList()
                )
            }
        }
    }

    /**
     * Message.obtain has no target Handler. While messenger is null the message is dropped.
     */
    private fun sendMessage(what: Int, arg1: Int, arg2: Int) {
        log("message $messenger $what $arg1 $arg2")
        messenger?.send(Message.obtain(null, what, arg1, arg2))
    }

    /**
     * The widget is VISIBLE only if three things hold: the preference is not false (a missing
     * value or a null manager counts as on), CommonFunc.getState accepts lastPackageName, and the
     * front window is not one of this app's own. Every other path ends in GONE. For example, this
     * app's activity in front gives isOwnWindow true and hides the widget.
     */
    private fun updateFloatingWidgetState() {
        log("updateFloatingWidgetState")
        if (mSessionManager?.getBoolean("floating_widget_state", true) != false) {
            if (CommonFunc.getState(
                    lastPackageName,
                    installedAppsList,
                    mSessionManager?.getString("remote_config_apps_list").toString()
                )
            ) {
                // Events from this package whose class is ImageView, FrameLayout or View do not
                // count as its own window, so they do not hide the widget.
                val isOwnWindow: Boolean = (currentPackageName == this.packageName &&
                        currentClassName != "android.widget.ImageView" &&
                        currentClassName != "android.widget.FrameLayout" &&
                        currentClassName != "android.view.View")
                if (!isOwnWindow) {
                    vFloatingWidget?.visibility = View.VISIBLE
                    return
                }
            }
        }
        vFloatingWidget?.visibility = View.GONE
    }

    /**
     * Flags 0 omit BIND_AUTO_CREATE, so the bind connects only while SpeakerBoostService has been
     * started. The Messenger arrives later in onServiceConnected.
     */
    private fun bind() {
        val bindIntent = Intent(this, SpeakerBoostService::class.java)
        bindService(bindIntent, this, 0)
    }

    /**
     * States are written first, so the volume and boost levels are read after updateState has
     * applied them.
     */
    private fun updateVolBoost() {
        updateState()
        updateVol()
        updateBoost()
    }

    /**
     * systemVol and systemBoost are created only when the audio manager, settings and session
     * manager all exist. Otherwise every volume and boost path becomes a no-op through "?.".
     */
    private fun initUtils() {
        log("initUtils")
        mSessionManager = SharedPrefManager.getInstance(this)
        mSharedPreferences = getSharedPreferences("app_session", MODE_PRIVATE)
        mSharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        settings = Settings.getInstance()
        settings?.createSettings(true)
        if (audioManager != null && settings != null && mSessionManager != null) {
            systemVol = SystemVol.getInstance(audioManager!!, mSessionManager!!)
            systemBoost = SystemBoost.getInstance(settings!!, mSessionManager!!)
        }
        floatingIconSmallSize =
            (floatingIconSmallSize * (resources.displayMetrics.density + 0.5f)).toInt()
        floatingIconLargeSize =
            (floatingIconLargeSize * (resources.displayMetrics.density + 0.5f)).toInt()
        installedAppsList.clear()
        installedAppsList.addAll(
            mSessionManager?.getListObject(
                "exclude_list",
                InstalledApps::class.java
            ) as? ArrayList<InstalledApps> ?: ArrayList()
        )
    }

    /**
     * On first run the ball defaults to the right edge at half the physical screen height. It
     * starts GONE, with the panel collapsed and the ball shrunk, and nothing is attached to the
     * window here.
     */
    private fun setUpViews() {
        log("setUpViews")
        mWindowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val ballX = mSessionManager?.getInt("xbutton", Resources.getSystem().displayMetrics.widthPixels)
        val ballY = mSessionManager?.getInt("ybutton", Resources.getSystem().displayMetrics.heightPixels / 2)
        floatingWidgetParams = if (ballX != null && ballY != null) {
            getLayoutParams(x = ballX, y = ballY)
        } else {
            null
        }
        vFloatingWidget =
            LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null, false)

        ivQuickBall = vFloatingWidget?.findViewById(R.id.iv_quick_ball)
        clExpandedPart = vFloatingWidget?.findViewById(R.id.cl_expanded_part)

        ivVolumeIndicator = vFloatingWidget?.findViewById(R.id.iv_volume_indicator)
        analogVolume = vFloatingWidget?.findViewById(R.id.analog_volume)
        tvVolume = vFloatingWidget?.findViewById(R.id.tv_volume_value)

        ivBoosterIndicator = vFloatingWidget?.findViewById(R.id.iv_booster_indicator)
        analogBooster = vFloatingWidget?.findViewById(R.id.analog_booster)
        tvBooster = vFloatingWidget?.findViewById(R.id.tv_booster_value)
        tvOpenApp = vFloatingWidget?.findViewById(R.id.tv_open_app)
        analogVolume?.selectedColor = ContextCompat.getColor(this@FloatingWidgetService, R.color.theme_blue)
        analogBooster?.selectedColor = ContextCompat.getColor(this@FloatingWidgetService, R.color.pink)
        clExpandedPart?.visibility = View.GONE
        vFloatingWidget?.visibility = View.GONE
        hideQuickBall()
        updateVolBoost()
        vBackgroundDismiss = View(this)
        vExclude = LayoutInflater.from(this@FloatingWidgetService)
            .inflate(R.layout.layout_floating_widget_exclude, null)
        vExclude?.visibility = View.GONE
        setUpListeners()
    }

    private fun setUpListeners() {
        log("setUpListeners")
        // Starting an activity from a service Context needs FLAG_ACTIVITY_NEW_TASK. The widget is
        // hidden until a later window-state event makes it visible again.
        tvOpenApp?.setOnClickListener {
            val newAppIntent = Intent(this, SplashActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(newAppIntent)
            hideExpandedPart()
            vFloatingWidget?.visibility = View.GONE
        }
        clExpandedPart?.setOnClickListener {
            hideExpandedPart()
        }
        ivQuickBall?.setOnClickListener {
            showExpandPart()
        }
        // Every event is consumed by returning true, so the click listener runs only through
        // performClick on ACTION_UP when no drag happened. Coordinates are raw screen positions
        // shifted left by half the ball width and up by its height.
        ivQuickBall?.setOnTouchListener(object : View.OnTouchListener {
            private var startX: Int = 0
            private var startY: Int = 0
            private var currentX: Int = 0
            private var currentY: Int = 0
            private var hasMoved = false
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        log("ivQuickBall?.setOnTouchListener : MotionEvent.ACTION_DOWN")
                        hasMoved = false
                        showQuickBall()
                        // For example, rawX 500 with a width of 100 gives startX 450.
                        startX = (event.rawX - v.width / 2).roundToInt()
                        startY = (event.rawY - v.height).roundToInt()
                    }
                    MotionEvent.ACTION_UP -> {
                        log("ivQuickBall?.setOnTouchListener : MotionEvent.ACTION_UP")
                        vExclude?.visibility = View.GONE
                        // The check uses the last move position, with the same height offset that
                        // ACTION_MOVE applied to the layout params.
                        if (isViewOverlap(currentX, currentY - v.height)) {
                            log("isViewOverlap = true")
                            vibrate()
                            // Nothing can be excluded before any other app has been seen, and this
                            // app itself can never be excluded.
                            if (lastPackageName.isNotEmpty() && lastPackageName != this@FloatingWidgetService.packageName) {
                                Toast.makeText(
                                    this@FloatingWidgetService,
                                    "${
                                        packageManager.getApplicationLabel(
                                            packageManager.getApplicationInfo(
                                                lastPackageName,
                                                0
                                            )
                                        )
                                    } ${getString(R.string.was_excluded)}",
                                    Toast.LENGTH_LONG
                                ).show()
                                // The package is added to the stored exclude list and visibility
                                // is recomputed at once, so the widget hides over that app.
                                mSessionManager?.let { CommonFunc.addToExcludeList(it, lastPackageName) }
                                updateFloatingWidgetState()
                            } else {
                                Toast.makeText(
                                    this@FloatingWidgetService,
                                    getString(R.string.can_not_exclude),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            // The stored move position is cleared so that a later plain tap is not
                            // tested against the old drop point. The widget returns to mid-height.
                            currentX = 0
                            currentY = 0
                            floatingWidgetParams?.y = Resources.getSystem().displayMetrics.heightPixels / 2
                        }
                        // Snapping and saving run on every release, including plain taps, and the
                        // auto-hide timer restarts.
                        floatingWidgetScreenEdges()
                        resetTimer()
                        if (!hasMoved) {
                            v.performClick()
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        log("ivQuickBall?.setOnTouchListener : MotionEvent.ACTION_MOVE")
                        job?.cancel()
                        // Movement has to exceed a fifth of the ball width before dragging starts.
                        // For example, with width 100 the limit is 20, so startX 450 and currentX
                        // 475 (difference 25) start the drag. After that hasMoved keeps every
                        // later move following the finger.
                        val distanceLimit = v.width / 5
                        currentX = (event.rawX - v.width / 2).roundToInt()
                        currentY = (event.rawY - v.height).roundToInt()
                        if (hasMoved || abs(abs(startX) - abs(currentX)) > distanceLimit || abs(abs(startY) - abs(currentY)) > distanceLimit) {
                            // The window y is rawY minus twice the ball height. For example, rawY
                            // 1000 with height 100 gives currentY 900 and window y 800.
                            floatingWidgetParams =
                                getLayoutParams(x = currentX, y = currentY - v.height)
                            mWindowManager?.updateViewLayout(vFloatingWidget, floatingWidgetParams)
                            hasMoved = true
                            vExclude?.visibility = View.VISIBLE
                        }
                    }
                    else -> {
                        // Other actions, such as ACTION_CANCEL, go to the view's own touch
                        // handling.
                        v.onTouchEvent(event)
                    }
                }
                return true
            }
        })

        // One listener serves both dials, and the id given here tells them apart in
        // onProgressChanged.
        analogVolume?.setOnProgressChangedListener(onProgressChangeListener, VOLUME_ANALOG_ID)
        analogBooster?.setOnProgressChangedListener(onProgressChangeListener, BOOSTER_ANALOG_ID)

        vBackgroundDismiss?.setOnClickListener {
            hideExpandedPart()
        }
    }

    /**
     * Only the background is detached. The widget stays attached with its panel hidden and the
     * ball shrunk.
     */
    private fun hideExpandedPart() {
        log("hideExpandedPart")
        if (vBackgroundDismiss?.let { ViewCompat.isAttachedToWindow(it) } == true) {
            mWindowManager?.removeView(vBackgroundDismiss)
        }
        clExpandedPart?.visibility = View.GONE
        hideQuickBall()
    }

    /**
     * The dial shows the SystemVol level plus one, and onProgressChanged subtracts the one again.
     * For example, level 9 shows progress 10.
     */
    private fun updateVol() {
        systemVol?.let {
            analogVolume?.progress = it.updateUI() + 1
            updateVol(analogVolume?.progress ?: 0)
        }
    }

    /**
     * Maps progress to the needle angle and a label. Progress 1 gives -144.2° and 0, progress 25
     * gives -5° and 48, and progress 51 gives 145.8° and 100.
     */
    private fun updateVol(progress: Int) {
        ivVolumeIndicator?.rotation = -150 + progress * 5.8f
        tvVolume?.text =
            "${resources.getString(R.string.volume)} ${((progress / 50f * 100).toInt() - 2)}"
    }

    /**
     * Same offset of one as updateVol, applied to the SystemBoost level.
     */
    private fun updateBoost() {
        systemBoost?.let {
            analogBooster?.progress = it.updateUI() + 1
            updateBoost(analogBooster?.progress ?: 0)
        }
    }

    /**
     * Same mapping as updateVol(progress). For example, progress 26 gives -699.2/... no: progress
     * 26 gives an angle of 0.8° and a label of 50.
     */
    private fun updateBoost(progress: Int) {
        ivBoosterIndicator?.rotation = -150 + progress * 5.8f
        tvBooster?.text =
            "${resources.getString(R.string.booster)} ${((progress / 50f * 100).toInt() - 2)}"
    }

    /**
     * Both windows are detached and re-added with the background first, so the widget window is
     * stacked over the full-screen dismiss view. If either view is null, the ball is only enlarged
     * and the timer restarted.
     */
    private fun showExpandPart() {
        log("showExpandPart")
        if (vBackgroundDismiss != null && vFloatingWidget != null) {
            val isBackgroundAttached = ViewCompat.isAttachedToWindow(vBackgroundDismiss!!)
            val isWidgetAttached = ViewCompat.isAttachedToWindow(vFloatingWidget!!)
            if (isBackgroundAttached) {
                mWindowManager?.removeView(vBackgroundDismiss)
            }
            if (isWidgetAttached) {
                mWindowManager?.removeView(vFloatingWidget)
            }
            mWindowManager?.addView(vBackgroundDismiss, getLayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT))
            mWindowManager?.addView(vFloatingWidget, floatingWidgetParams)
            clExpandedPart?.visibility = View.VISIBLE
        }
        showQuickBall()
        resetTimer()
    }

    private fun showQuickBall() {
        ivQuickBall?.scaleX = 1f
        ivQuickBall?.scaleY = 1f
        ivQuickBall?.alpha = 1f
    }

    /**
     * The idle look shrinks the ball to 70% and makes it 70% opaque.
     */
    private fun hideQuickBall() {
        ivQuickBall?.scaleX = .7f
        ivQuickBall?.scaleY = .7f
        ivQuickBall?.alpha = .7f
    }

    /**
     * Each call cancels any pending hide and schedules a new one. It runs on Dispatchers.Main, so
     * the view changes happen on the UI thread.
     */
    private fun resetTimer() {
        job?.cancel()
        job = GlobalScope.launch(Dispatchers.Main) {
            delay(AppConstants.FLOATING_WIDGET_DISAPPEAR_TIME)
            log("after 4000 millis : hideQuickBall and hideExpandedPart")
            hideQuickBall()
            hideExpandedPart()
        }
    }

    private val onProgressChangeListener = object : AnalogController.OnProgressChangeListener {
        // For the volume dial, the volume is switched on, the dial redrawn and progress minus one
        // written. For the booster dial, both states are switched on and the value is capped at
        // half of "maximumBoost2". For example, with "100" the cap is 50, so progress 60 snaps the
        // dial to 51 and writes level 50 only if the current level differs. The result is then
        // pushed to the service.
        override fun onProgressChanged(progress: Int, id: Int) {
            log("onProgressChanged : progress = $progress : id = $id")
            resetTimer()
            when (id) {
                VOLUME_ANALOG_ID -> {
                    if (mSessionManager?.getBoolean("volume_state") == false) {
                        tvVolOnPerformClick()
                    }
                    updateVol(progress)
                    systemVol?.updateSystemVol(progress - 1)
                }
                BOOSTER_ANALOG_ID -> {
                    if (mSessionManager?.getBoolean("volume_state") == false) {
                        tvVolOnPerformClick()
                    }
                    if (mSessionManager?.getBoolean("booster_state", true) == false) {
                        tvBoostOnPerformClick()
                    }
                    val maxBoost = mSessionManager?.getString("maximumBoost2").toString().toInt()/2
                    updateBoost(progress)
                    if (progress > maxBoost) {
                        analogBooster?.progress = maxBoost + 1
                        updateBoost(maxBoost + 1)
                        if (systemBoost?.updateUI() != maxBoost) {
                            systemBoost?.updateSystemBoost(maxBoost)
                        }
                    } else {
                        systemBoost?.updateSystemBoost(progress - 1)
                    }
                    updateBoostService()
                }
            }
        }
    }

    /**
     * Passing false means "not switching off", so the volume state is stored as on.
     */
    private fun tvVolOnPerformClick() {
        updateVolumeState(false)
    }

    /**
     * The booster can only be switched on while the volume state is on. Otherwise a toast is shown
     * and nothing changes.
     */
    private fun tvBoostOnPerformClick() {
        if (mSessionManager?.getBoolean("volume_state") == true) {
            updateBoostState(false)
        } else {
            Toast.makeText(applicationContext, R.string.e_volume_off, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The preference is written before SystemVol is told, storing the inverse of switchOff.
     */
    private fun updateVolumeState(switchOff: Boolean) {
        if (switchOff) {
            mSessionManager?.putBoolean("volume_state", false)
        } else {
            mSessionManager?.putBoolean("volume_state", true)
        }
        systemVol?.updateState(switchOff)
    }

    /**
     * After the flag is stored, the current boost level is re-applied, the dial redrawn and the
     * service updated. updateState reaches this on every updateVolBoost.
     */
    private fun updateBoostState(switchOff: Boolean) {
        if (switchOff) {
            mSessionManager?.putBoolean("booster_state", false)
        } else {
            mSessionManager?.putBoolean("booster_state", true)
        }
        systemBoost?.updateUI()?.let {
            systemBoost?.updateSystemBoost(it)
        }
        updateBoost()
        updateBoostService()
    }

    /**
     * The hit box is centred horizontally on the exclude view's left screen coordinate and extends
     * one view height above its top. For example, location (400, 1800) with size 200×100 accepts x
     * in 300..500 and y in 1700..1800, exclusive. vExclude must not be null.
     */
    private fun isViewOverlap(floatingViewX: Int, floatingViewY: Int): Boolean {
        log("floatingViewX = $floatingViewX : floatingViewY = $floatingViewY")
        val loc = IntArray(2)
        vExclude?.getLocationOnScreen(loc)
        var result = false
        if (floatingViewX > loc[0] - vExclude!!.measuredWidth / 2 &&
            floatingViewX < loc[0] + vExclude!!.measuredWidth / 2 &&
            floatingViewY > loc[1] - vExclude!!.measuredHeight &&
            floatingViewY < loc[1]
        ) {
            result = true
        }
        return result
    }

    /**
     * The widget snaps to x 0 or to the screen width, depending on which half holds its centre,
     * and the position is saved for the next setUpViews. For example, with width 1080, x 300 and
     * widget width 200, the centre 400 is below 540, so x becomes 0.
     */
    private fun floatingWidgetScreenEdges() {
        val width = Resources.getSystem().displayMetrics.widthPixels
        val params = floatingWidgetParams
        if (params != null && vFloatingWidget != null) {
            if (params.x + vFloatingWidget!!.width / 2 < width / 2) {
                params.x = 0
            } else {
                params.x = width
            }
            mWindowManager?.updateViewLayout(vFloatingWidget, params)
            mSessionManager?.putInt("xbutton", params.x)
            mSessionManager?.putInt("ybutton", params.y)
        }
    }

    private fun getLayoutParams(
        width: Int = WindowManager.LayoutParams.WRAP_CONTENT, height: Int = WindowManager.LayoutParams.WRAP_CONTENT,
        x: Int = 0, y: Int = 0, gravity: Int = Gravity.TOP or Gravity.START
    ): WindowManager.LayoutParams {
        // An accessibility overlay needs no draw-over-apps permission. FLAG_NOT_FOCUSABLE leaves key
        // input with the app below. With TOP|START, x and y are offsets from the top-left.
        return WindowManager.LayoutParams(
            width, height, x, y,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            this.gravity = gravity
        }
    }

    /**
     * Clearing messenger makes sendMessage a no-op until a new connection arrives.
     */
    private fun stopService() {
        try {
            // Unbinding a connection that was never bound throws IllegalArgumentException, which
            // is skipped here, so a bind that has not connected yet is released too.
            try {
                unbindService(this)
            } catch (e: IllegalArgumentException) {
                log("stopService : not bound")
            }
            messenger = null
            stopService(Intent(this, SpeakerBoostService::class.java))
        } catch (e: Exception) {
            log("stopService", e)
        }
    }

    /**
     * Below Android O the service is stopped before it is started again. From O on it is started
     * as a foreground service. The bind follows either way, because with flags 0 it connects only
     * to a started service.
     */
    private fun restartService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            stopService()
        }
        log("starting service")
        try {
            Intent(this, SpeakerBoostService::class.java).let { intent ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent)
                else startService(intent)
            }
        } catch (e: Exception) {
            log("restartService", e)
        }
        bind()
    }

    private fun reloadSettings() {
        sendMessage(SpeakerBoostService.MSG_RELOAD_SETTINGS, 0, 0)
    }

    /**
     * The class name is matched by substring. Since Android O, getRunningServices returns only the
     * caller's own services.
     */
    private fun isMyServiceRunning(
    ): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        manager?.let {
            for (runningServiceInfo in it.getRunningServices(Int.MAX_VALUE)) {
                if (runningServiceInfo.service.className.contains("SpeakerBoostService")) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Both branches return the same channel id. Below O no channel is created.
     */
    private fun setNotificationChannel(notificationManager: NotificationManager): String {
        val channelId = "my_channel_01"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId, "Volume booster channel",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "Volume booster loudness increasing"
            channel.enableLights(true)
            channel.lightColor = getColor(R.color.colorPrimary)
            channel.enableVibration(true)
            val pattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            channel.vibrationPattern = pattern
            notificationManager.createNotificationChannel(channel)
        }
        return channelId
    }

    /**
     * The notification is always posted with id 8, so each call replaces the previous one, and a
     * tap opens MainActivity. The small icon reflects isBoostActive.
     */
    private fun setNotification(
        context: Context,
        notificationManager: NotificationManager,
        settings: Settings
    ) {
        val title: String = context.getString(R.string.app_name)
        val targetIntent: Intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            targetIntent,
            0
        )
        val smallIcon = when (settings.isBoostActive) {
            true -> {
                R.drawable.ic_equalizer_on
            }
            else -> {
                R.drawable.ic_equalizer_off
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = setNotificationChannel(notificationManager)
            val notification: Notification = Notification.Builder(context, channelId)
                .setContentTitle(title)
                .setSmallIcon(smallIcon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true).build()
            notificationManager.notify(8, notification)
        } else {
            @Suppress("DEPRECATION")
            val notification: Notification = Notification.Builder(context)
                .setContentTitle(title)
                .setSmallIcon(smallIcon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true).build()
            notificationManager.notify(8, notification)
        }
    }

    private fun updateNotification(
        context: Context,
        session: SharedPrefManager?,
        nm: NotificationManager,
        settings: Settings
    ) {
        // Mode 1 posts the notification only while the boost is active and otherwise cancels all
        // of this app's notifications. Every other mode always posts it.
        when (Options.getNotify(session)) {
            0  -> setNotification(context, nm, settings)
            1 -> when (settings.isBoostActive) {
                true -> setNotification(context, nm, settings)
                else -> nm.cancelAll()
            }
            else -> setNotification(context, nm, settings)
        }
    }

    private fun updateNotification() {
        settings?.let {
            updateNotification(this, mSessionManager, getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager, it)
        }
    }

    /**
     * True starts and binds SpeakerBoostService, and false stops it. The notification is refreshed
     * in both cases.
     */
    private fun updateService(boostOrEq: Boolean) {
        if (boostOrEq) {
            restartService()
            updateNotification()
        } else {
            stopService()
            updateNotification()
        }
    }

    /**
     * When the service is running, the update is sent as a message: an EQ reload for isEq, or a
     * settings reload plus a notification refresh otherwise. When it is not running, it is started
     * only if boost or EQ is active, and stopped otherwise.
     */
    private fun updateBoostService(isEq: Boolean = false) {
        if (isMyServiceRunning()) {
            if (messenger == null) {
                bind()
            }
            when (isEq) {
                true -> {
                    sendMessage(SpeakerBoostService.MSG_RELOAD_EQ, 0, 0)
                }
                else -> {
                    sendMessage(SpeakerBoostService.MSG_RELOAD_SETTINGS, 0, 0)
                    updateNotification()
                }
            }
        } else {
            settings?.let {
                updateService(it.isBoostActive || it.isEqActive)
            }
        }
    }

    /**
     * Re-stores both flags with their current values so that SystemVol and the boost path re-apply
     * them. "booster_state" defaults to on.
     */
    private fun updateState() {
        if (mSessionManager?.getBoolean("volume_state") == true) {
            updateVolumeState(false)
        } else {
            updateVolumeState(true)
        }
        if (mSessionManager?.getBoolean("booster_state", true) == true) {
            updateBoostState(false)
        } else {
            updateBoostState(true)
        }
    }

    /**
     * A single 50 ms pulse, using VibrationEffect from Android O on.
     */
    private fun vibrate() {
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val effect: VibrationEffect = VibrationEffect.createOneShot(
                50,
                VibrationEffect.DEFAULT_AMPLITUDE
            )
            vibrator.vibrate(effect)
        } else {
            vibrator.vibrate(50)
        }
    }

    /**
     * Every message goes to Logcat at error level and as a Crashlytics breadcrumb. The throwable
     * is passed only to Logcat.
     */
    private fun log(msg: String, tr: Throwable? = null) {
        Log.e("FloatingWidgetService", msg, tr)
        FirebaseCrashlytics.getInstance().log("E/FloatingWidgetService: $msg")
    }

    /**
     * Dial ids registered with setOnProgressChangedListener and received back in
     * onProgressChanged.
     */
    companion object {
        const val VOLUME_ANALOG_ID = 1
        const val BOOSTER_ANALOG_ID = 2
    }
}

/*
 * Runs the main dashboard screen of a car head unit: a three-page pager (start, OBD readings,
 * applications), music controls, weather, battery, speed and range readouts, a side drawer menu
 * and theme switching. Music is controlled through MediaPlayerService by start intents, broadcasts
 * and PendingIntents, and the service reports back through MediaPlayerStateReceiver callbacks that
 * update the track label and play/pause icon. OBD data comes from ObdGatewayService, which is
 * driven by ACTION_RESTART and ACTION_STOP start intents while a handler loop polls it every 500
 * ms. In-app billing results set isObdPurchased and isAdPurchased, whose setters push the change
 * to the OBD page and to interstitial ad loading. Several fields are only valid after onCreate has
 * run, and receivers registered in onResume are unregistered in onPause.
 */
package ru.zenmerel.cardashboard

import android.app.Activity
import android.app.PendingIntent
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.PersistableBundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import com.android.vending.billing.IInAppBillingService
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.kobakei.ratethisapp.RateThisApp

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

import ru.zenmerel.cardashboard.classes.Audio
import ru.zenmerel.cardashboard.classes.SchedulersTransformer
import ru.zenmerel.cardashboard.data.SQLHelper
import ru.zenmerel.cardashboard.fragments.ApplicationsFragment
import ru.zenmerel.cardashboard.fragments.ODBFragment
import ru.zenmerel.cardashboard.fragments.StartFragment
import ru.zenmerel.cardashboard.iab.IabHelper
import ru.zenmerel.cardashboard.iab.IabResult
import ru.zenmerel.cardashboard.iab.Inventory
import ru.zenmerel.cardashboard.iab.Purchase
import ru.zenmerel.cardashboard.io.AbstractGatewayService
import ru.zenmerel.cardashboard.io.ObdCommandJob
import ru.zenmerel.cardashboard.io.ObdGatewayService
import ru.zenmerel.cardashboard.io.ObdProgressListener
import ru.zenmerel.cardashboard.receivers.LocationReceiver
import ru.zenmerel.cardashboard.receivers.MediaPlayerStateReceiver
import ru.zenmerel.cardashboard.services.MediaPlayerService
import ru.zenmerel.cardashboard.services.ProtocolsActivity

import zh.wang.android.yweathergetter4a.WeatherInfo
import zh.wang.android.yweathergetter4a.YahooWeather
import zh.wang.android.yweathergetter4a.YahooWeatherInfoListener

/**
 * Implements the callback interfaces of its fragments, receivers, the weather library and the OBD
 * service, so each of them calls back into this activity directly.
 */
class MainActivity : AppCompatActivity(),
        ObdProgressListener,
        StartFragment.OnMusicClickListener,
        MediaPlayerStateReceiver.OnMediaPlayerStateChangedListener,
        ODBFragment.OnStartButtonClick,
        StartFragment.OnSettingsClickListener,
        ODBFragment.OnBuyOBDClickListener,
        YahooWeatherInfoListener,
        LocationReceiver.IMyLocationReceived {


    /**
     * Last read music stream volume; every volume method reads it again from AudioManager before
     * using it.
     */
    internal var volume: Int = 0
    /**
     * Volume saved by mute() just before it silences the stream, restored on the next mute() call
     * when the stream is at 0; it starts at 0.
     */
    internal var volumeWas: Int = 0

    internal var tvTrackName: TextView? = null
    /**
     * Pager pages in fixed order: index 0 start, 1 OBD, 2 applications; the OBD click subscription
     * relies on index 1.
     */
    internal var pages: MutableList<Fragment>? = null
    internal var viewPager: ViewPager? = null

    internal var imgPrev: ImageView? = null
    internal var imgPlayPause: ImageView? = null
    internal var imgNext: ImageView? = null
    internal var imgBackground: ImageView? = null
    internal var btnMute: ImageButton? = null
    internal var btnVolumeUp: ImageButton? = null
    internal var btnVolumeDown: ImageButton? = null

    /**
     * The setter swaps the play/pause icon, so it must not be set before imgPlayPause is found in
     * onCreate.
     */
    var isPlaying: Boolean = false
        set(playing) {
            field = playing
            // A playing state shows the pause icon, which the play/pause click listener reads back
            // to choose between pause and resume.
            imgPlayPause!!.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_av_play_arrow)
        }

    internal var mInterstitialAd: InterstitialAd? = null
    /**
     * Setting this to false at once starts loading a new interstitial; true only records the flag.
     */
    var isAdPurchased: Boolean = false
        set(adPurchased) {
            field = adPurchased
            if (!adPurchased) requestNewInterstitial()
        }

    internal var iabHelper: IabHelper? = null
    /**
     * The setter forwards the value to odbFragment, a lateinit field, so it must not be set before
     * onCreate assigns the fragment.
     */
    var isObdPurchased: Boolean = false
        set(obdAvailable) {
            field = obdAvailable
            odbFragment.setObdPurchased(obdAvailable)
        }

    internal var obdClickSubscription: Disposable? = null
    internal var mBillingService: IInAppBillingService? = null
    internal var progressDialog: ProgressDialog? = null
    internal var startFragment: StartFragment? = null
    lateinit var odbFragment: ODBFragment
    lateinit var applicationsFragment: ApplicationsFragment
    internal var locationReceiver: LocationReceiver? = null
    internal var mediaPlayerStateReceiver: MediaPlayerStateReceiver? = null

    /**
     * Bound state of the music player connection; it is also saved and restored with the instance
     * state and decides whether playAudio starts the service or broadcasts.
     */
    internal var serviceBound: Boolean = false

    private var service: AbstractGatewayService? = null
    private var isServiceBound: Boolean = false
    /**
     * Connection for the OBD gateway service: on connect it takes the service from the binder,
     * hands it this activity as context and starts live data.
     */
    private val serviceConn = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            Log.d(TAG, className.toString() + " service is bound")
            isServiceBound = true
            // The cast assumes the binder comes from AbstractGatewayService; any other binder type
            // throws ClassCastException.
            service = (binder as AbstractGatewayService.AbstractGatewayServiceBinder).service
            service!!.setContext(this@MainActivity)
            Log.d(TAG, "Starting live data")
            try {
                service!!.startService()
            } catch (e: IOException) {
                Log.e(TAG, "Failure Starting live data")
                // If starting live data fails with an IOException, the connection is dropped at
                // once through doUnbindService.
                doUnbindService()
            }

        }

        override fun onServiceDisconnected(className: ComponentName) {
            Log.d(TAG, className.toString() + " service is unbound")
            isServiceBound = false
        }
    }
    /**
     * Command name to result map, cleared each time a new batch of commands is queued by
     * mQueueCommands.
     */
    var commandResult: MutableMap<String, String> = HashMap()

    private val handler = Handler()

    // Queues OBD commands whenever the running service has drained its queue
    private val mQueueCommands = object : Runnable {
        override fun run() {
            // Commands are queued only once the service exists, is running and has drained its
            // queue, so batches never pile up on top of each other.
            if (service != null && service!!.isRunning && service!!.queueEmpty()) {
                queueCommands()
                commandResult.clear()
            }
            // run again in 500ms
            handler.postDelayed(this, 500)
        }
    }


    /**
     * The binder is not used; only the bound state is used later.
     */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // We've bound to the player service; only the bound state is kept
            serviceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            serviceBound = false
        }
    }

    /**
     * Keeps the billing service interface while connected and clears it on disconnect; onDestroy
     * unbinds only when it is non-null.
     */
    internal var mBillingServiceConn: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            mBillingService = null
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mBillingService = IInAppBillingService.Stub.asInterface(service)
        }
    }

    /**
     * Rebuilds both purchase flags from the full list of owned SKUs after each inventory query.
     */
    internal var mQueryFinishedListener: IabHelper.QueryInventoryFinishedListener = IabHelper.QueryInventoryFinishedListener { result: IabResult, inventory: Inventory? ->
        if (result.isFailure) {
            Log.v(TAG, "FAIL: " + result)
        } else {
            val skus = inventory!!.getAllOwnedSkus()
            // Both flags are reset first, so a SKU no longer owned turns its feature off;
            // resetting isAdPurchased also starts an ad load through its setter, even if the loop
            // sets it back to true.
            isObdPurchased = false
            isAdPurchased = false
            if (skus.size > 0) {
                Log.v(TAG, "skus.size = " + skus.size)
                // For example, owning only the OBD SKU leaves isObdPurchased true and
                // isAdPurchased false, so ads stay on.
                for (sku in skus) {
                    if (sku == "id_obd_feature_352651") {
                        isObdPurchased = true
                    }
                    if (sku == "disable_ad_112211") isAdPurchased = true
                }
            }
        }
    }

    internal var mPurchaseFinishedListener: IabHelper.OnIabPurchaseFinishedListener = IabHelper.OnIabPurchaseFinishedListener { result: IabResult, purchase: Purchase? ->
        if (result.isFailure) {
            Log.d(TAG, "Error purchasing: " + result)
        } else {
            // Buying the OBD feature also turns ads off, while the ad SKU alone leaves OBD
            // unchanged.
            if (purchase!!.sku == "id_obd_feature_352651") {
                isObdPurchased = true
                isAdPurchased = true
            }
            if (purchase.sku == "disable_ad_112211") isAdPurchased = true
        }
    }

    /**
     * Starts the OBD gateway with the restart action instead of binding, and marks the OBD page as
     * running.
     */
    private fun doBindService() {
        val serviceIntent = Intent(this, ObdGatewayService::class.java)
        serviceIntent.action = "ru.zenmerel.cardashboard.io.ACTION_RESTART"
        startService(serviceIntent)

        odbFragment.setOdbRunning(true)
    }

    /**
     * Stops the service only if it is bound and still running, then unbinds through serviceConn
     * and marks the OBD page as stopped.
     */
    private fun doUnbindService() {
        if (isServiceBound) {
            if (service!!.isRunning) {
                service!!.stopService()
            }
            Log.d(TAG, "Unbinding OBD service..")

            unbindService(serviceConn)
            isServiceBound = false

            odbFragment.setOdbRunning(false)
        }
    }

    private fun queueCommands() {
        if (isServiceBound) {

        }
    }

    /**
     * Stores serviceBound under "serviceStatus", the key onRestoreInstanceState reads back.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        // Store the state of the boolean in the out data bundle
        outState.putBoolean("serviceStatus", serviceBound)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // get the status from the saved instance data bundle and store it in local property
        serviceBound = savedInstanceState.getBoolean("serviceStatus")
    }

    /**
     * An index of -1 means no track and does nothing. Otherwise the index goes with a start intent
     * when the player is not bound, or with a PLAY_NEW_AUDIO broadcast when it is.
     */
    private fun playAudio(audioIndex: Int) {
        if (audioIndex != -1) {
            if (!serviceBound) {
                val playerIntent = Intent(this, MediaPlayerService::class.java)
                playerIntent.putExtra("audioIndex", audioIndex)
                startService(playerIntent)
                // Starting the service before binding keeps it running after unbinding, and
                // BIND_AUTO_CREATE creates it if needed.
                bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            } else {
                //Service is active
                //Send a broadcast to the service -> PLAY_NEW_AUDIO
                val broadcastIntent = Intent(Broadcast_PLAY_NEW_AUDIO)
                broadcastIntent.putExtra("audioIndex", audioIndex)
                sendBroadcast(broadcastIntent)
            }
        }

    }

    /**
     * Sends one player action to MediaPlayerService through a PendingIntent. Nothing is sent while
     * the player is not bound, and a cancelled PendingIntent is only reported in a toast.
     */
    private fun playerAction(action: String, requestCode: Int) {
        if (serviceBound) {
            val actionIntent = Intent(this@MainActivity, MediaPlayerService::class.java)
            actionIntent.action = action
            try {
                // Each action uses its own request code (play 0, pause 1, next 2, previous 3).
                PendingIntent.getService(this, requestCode, actionIntent, 0).send()
            } catch (e: PendingIntent.CanceledException) {
                e.printStackTrace()
                Toast.makeText(this, "PendingIntent.CanceledException ", Toast.LENGTH_LONG).show()
            }

        }
    }

    private fun pauseAudio() {
        playerAction("ru.zenmerel.cardashboard.audioplayer.ACTION_PAUSE", 1)
    }

    private fun nextTrack() {
        playerAction("ru.zenmerel.cardashboard.audioplayer.ACTION_NEXT", 2)
    }

    private fun prevTrack() {
        playerAction("ru.zenmerel.cardashboard.audioplayer.ACTION_PREVIOUS", 3)
    }

    private fun playResume() {
        playerAction("ru.zenmerel.cardashboard.audioplayer.ACTION_PLAY", 0)
    }


    /**
     * Registers both receivers every time the activity resumes; onPause unregisters them, so the
     * two must stay paired.
     */
    override fun onResume() {
        super.onResume()

        // The media receiver is created only once and then reused across resumes.
        if (mediaPlayerStateReceiver == null) {
            mediaPlayerStateReceiver = MediaPlayerStateReceiver(this)
        }

        registerReceiver(locationReceiver, IntentFilter("ru.zenmerel.cardashboard.services.LOCATION_CHANGED"))
        registerReceiver(mediaPlayerStateReceiver, MediaPlayerStateReceiver.mediaPlayerServiceIntentFilter)
        // Purchases are queried again on each resume; the query is skipped until billing setup has
        // finished.
        queryPurchasedItems()

        val manager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (btnMute != null) {
            // A non-zero volume shows the mute-off icon, matching what mute() and volumeDown()
            // set.
            btnMute!!.setImageResource(if (volume > 0) R.drawable.ic_volume_off else R.drawable.ic_volume_on)
        }
        updateBatteryLevel()
        checkTheme()
        updateBackground()
    }

    override fun onStart() {
        super.onStart()
        queryPurchasedItems()
    }

    override fun onPause() {
        super.onPause()
        if (mediaPlayerStateReceiver != null) unregisterReceiver(mediaPlayerStateReceiver)
        unregisterReceiver(locationReceiver)
    }

    /**
     * Builds the pager, billing, ads, brightness, rating prompts and every click handler. Later
     * callbacks depend on the fields assigned here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        locationReceiver = LocationReceiver(this)

        viewPager = findViewById<ViewPager>(R.id.viewPager)
        pages = ArrayList()
        applicationsFragment = ApplicationsFragment.getInstance()
        // A NullPointerException while loading saved apps is only logged, and the applications
        // page is left without a list.
        try {
            val list = SQLHelper.getInstance(this).loadApps()
            applicationsFragment.setApps(list)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        val startFragment = StartFragment.getInstance()

        pages!!.add(startFragment)
        odbFragment = ODBFragment.getInstance()
        pages!!.add(odbFragment)
        pages!!.add(applicationsFragment)

        val fragmentManager = supportFragmentManager

        val adapter = PagesAdapter(fragmentManager)
        viewPager!!.adapter = adapter

        val yahooWeather = YahooWeather()
        // Starts an asynchronous weather lookup by GPS; the result arrives in gotWeatherInfo.
        yahooWeather.queryYahooWeatherByGPS(this, this)

        //In-app Billing
        val base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        iabHelper = IabHelper(this, base64EncodedPublicKey)
        // Billing setup runs asynchronously, and the first purchase query is made only when it
        // succeeds; on failure a toast is shown and the result is logged.
        iabHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {
                if (!result.isSuccess()) {
                    Toast.makeText(this@MainActivity, "Ошибка подключения к аккаунту Google.", Toast.LENGTH_LONG).show()
                    Log.v(TAG, "Problem setting up In-app Billing: " + result)
                } else {
                    queryPurchasedItems()
                }
            }
        })

        imgBackground = findViewById<ImageView>(R.id.imgBackground)
        updateBackground()

        // Ads are initialised after billing setup has started, so requestNewInterstitial checks
        // mInterstitialAd for null in case a purchase callback runs first.
        MobileAds.initialize(applicationContext, getString(R.string.admob_app_id))
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd!!.adUnitId = getString(R.string.admob_video_id)
        requestNewInterstitial()

        // Applies the saved brightness, defaulting to MEDIUM_BRIGHTNESS (127) when none is stored.
        val currentBrightness = SQLHelper.getInstance(this).getSetting("brightness", MEDIUM_BRIGHTNESS)
        Utils.setBrightness(this, currentBrightness)

        val cfg = RateThisApp.Config(3, 3)
        RateThisApp.init(cfg)
        RateThisApp.showRateDialogIfNeeded(this)

        btnMute = findViewById<ImageButton>(R.id.btnMute)
        // The volume buttons may be absent from the layout, so each listener is set only when its
        // view is found.
        if (btnMute != null) {
            btnMute!!.setOnClickListener(android.view.View.OnClickListener { mute() })
        }

        btnVolumeDown = findViewById<ImageButton>(R.id.btnVolumeDown)
        if (btnVolumeDown != null) {
            btnVolumeDown!!.setOnClickListener(android.view.View.OnClickListener { volumeDown() })
        }

        btnVolumeUp = findViewById<ImageButton>(R.id.btnVolumeUp)
        if (btnVolumeUp != null) {
            btnVolumeUp!!.setOnClickListener(android.view.View.OnClickListener { volumeUp() })
        }

        tvTrackName = findViewById<TextView>(R.id.tvTrackName)
        tvTrackName!!.setOnClickListener(android.view.View.OnClickListener { onMusicClick() })
        imgPrev = findViewById<ImageView>(R.id.imgPrev)
        imgPrev!!.setOnClickListener(android.view.View.OnClickListener { prevTrack() })
        imgPlayPause = findViewById<ImageView>(R.id.imgPlayPause)
        // The icon state held in isPlaying decides whether a tap pauses or resumes.
        imgPlayPause!!.setOnClickListener(android.view.View.OnClickListener { if (isPlaying) pauseAudio() else playResume() })
        imgNext = findViewById<ImageView>(R.id.imgNext)
        imgNext!!.setOnClickListener(android.view.View.OnClickListener { nextTrack() })

        updateBatteryLevel()

        val drawer = findViewById<DrawerLayout>(R.id.drawer)
        // A transparent scrim leaves the dashboard fully visible behind the open drawer.
        drawer.setScrimColor(Color.TRANSPARENT)

        val btnMenu = findViewById<ImageView>(R.id.btnMenu)
        btnMenu.setOnClickListener(View.OnClickListener {
            if (drawer.isDrawerVisible(Gravity.END)) drawer.closeDrawers()
            else {
                drawer.openDrawer(Gravity.END)
            }
        })

        val ivGoogleNow = findViewById<ImageView>(R.id.ivGoogleNow)
        ivGoogleNow.setOnClickListener(View.OnClickListener { startGoogleNow() })

        // The custom rate dialog is scheduled only while no rating has been saved.
        if (!loadRateStatus()) {
            showRateDialogWithDelay()
        }

        // Each OBD click emitted by StartFragment moves the pager to page 1, the OBD page; the
        // subscription is disposed in onDestroy.
        obdClickSubscription = StartFragment.onObdClick.compose(SchedulersTransformer<Boolean>()).subscribe(Consumer{ viewPager?.setCurrentItem(1,true) })
    }

    /**
     * Resolves the HOME intent and is true only when the default activity belongs to this package;
     * a resolved entry without activityInfo gives false.
     */
    fun isHomeApp(): Boolean {
        val home = Intent(Intent.ACTION_MAIN)
        home.addCategory(Intent.CATEGORY_HOME)
        val res = packageManager.resolveActivity(home, 0)

        return res.activityInfo != null && packageName == res.activityInfo.packageName
    }

    /**
     * Enables this activity, launches the HOME intent as a new task, then puts the component back
     * to its default enabled state.
     */
    fun resetPreferredLauncherAndOpenChooser(context: Context) {
        val componentName = ComponentName(context, MainActivity::class.java)
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP)

        val selector = Intent(Intent.ACTION_MAIN)
        selector.addCategory(Intent.CATEGORY_HOME)
        selector.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(selector)

        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP)
    }

    fun chooseDefault() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Disables this activity while the HOME intent is launched, so it is resolved without this
     * activity, then enables it again at once.
     */
    fun chooseLauncher(c: Context) {
        val p = c.packageManager
        val componentName = ComponentName(c, MainActivity::class.java)
        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    /**
     * Reads the "rate" flag from the "rate" preferences file; false until saveRateStatus has run.
     */
    fun loadRateStatus(): Boolean {
        val sp = getSharedPreferences("rate", Context.MODE_PRIVATE)
        return sp.getBoolean("rate", false)
    }

    fun saveRateStatus() {
        val sp = getSharedPreferences("rate", Context.MODE_PRIVATE)
        val ed = sp.edit()
        ed.putBoolean("rate", true)
        ed.apply()
    }

    /**
     * Waits 30 seconds on the UI thread before showing the dialog. A BadTokenException, thrown
     * when the window is gone by then, is caught and only printed.
     */
    fun showRateDialogWithDelay() {
        if (!loadRateStatus()) {
            launch(UI) {
                delay(30, TimeUnit.SECONDS)
                try {
                    showRateDialog()
                } catch (e: WindowManager.BadTokenException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Shows a rating dialog with a rating bar. The positive button saves the rated flag for any
     * rating, so the delayed dialog is not scheduled again.
     */
    fun showRateDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_rate, null)
        val ratingBar = view.findViewById<RatingBar>(R.id.rb)
        val builder = AlertDialog.Builder(this, R.style.AlertDialogCustom)
        builder.setView(view)
        val alertDialog = builder.create()
        alertDialog.setTitle("Оцените нас, пожалуйста!")
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Позже", DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss() })
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Оценить", DialogInterface.OnClickListener { dialogInterface, i ->
            val rating = ratingBar.rating
            // Ratings of 1 to 3 only get a thank-you toast, ratings of 4 or 5 open the store page,
            // and other values such as 0 or 2.5 do neither.
            if (rating == 1f || rating == 2f || rating == 3f) {
                showToast("Спасибо за оценку!")
            } else if (rating == 4f || rating == 5f) {
                goTo("https://play.google.com/store/apps/details?id=ru.zenmerel.cardashboard")
            }
            saveRateStatus()
        })
        alertDialog.show()
    }


    fun goTo(link: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
        startActivity(browserIntent)
    }

    fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * The percentage is truncated by toInt, so 66.7 shows as "66%".
     */
    private fun updateBatteryLevel() {
        val levelPercentage = getBatteryLevel().toInt() // xx%
        val levelString = "$levelPercentage%"
        val tvBatteryLevel = findViewById<TextView>(R.id.tvBatteryLevel)
        tvBatteryLevel.text = levelString
    }

    private fun getBatteryLevel(): Float {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without keeping a receiver.
        val batteryIntent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryIntent!!.getIntExtra("level", -1)
        val scale = batteryIntent.getIntExtra("scale", -1)

        // Fall back to 50% when the level is unknown
        return if (level == -1 || scale == -1) {
            50.0f
        } else level.toFloat() / scale.toFloat() * 100.0f
    }

    /**
     * Toggles mute: a non-zero stream is saved to volumeWas and set to 0, and a stream already at
     * 0 is restored to volumeWas.
     */
    private fun mute() {
        val manager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (volume > 0) {
            volumeWas = volume
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            if (btnMute != null) btnMute!!.setImageResource(R.drawable.ic_volume_on)
        } else {
            // If no earlier mute saved a volume in this activity instance, volumeWas is 0 and the
            // stream stays silent.
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeWas, 0)
            if (btnMute != null) btnMute!!.setImageResource(R.drawable.ic_volume_off)
        }
    }

    private fun volumeUp() {
        val manager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Raises the volume by one step and stops at the stream maximum.
        if (volume < maxVolume) {
            volume += 1
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        }
    }

    private fun volumeDown() {
        val manager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Lowers the volume by one step and stops at 0; reaching 0 switches the button to the
        // volume-on icon.
        if (volume > 0) {
            volume -= 1
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
            if (btnMute != null) btnMute!!.setImageResource(if (volume > 0) R.drawable.ic_volume_off else R.drawable.ic_volume_on)
        }
    }

    /**
     * Stops the OBD polling loop, disposes the pager subscription and unbinds whichever services
     * are marked as connected.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(mQueueCommands)
        obdClickSubscription?.dispose()

        if (serviceBound) {
            unbindService(serviceConnection)
            //service is active
        }
        if (mBillingService != null) {
            unbindService(mBillingServiceConn)
        }
    }

    /**
     * Cycles the saved brightness 0 → 127 → 255 → 0, saving and applying each step. A stored value
     * other than these three changes nothing.
     */
    private fun updateBrightness() {
        val currentBrightness = SQLHelper.getInstance(this).getSetting("brightness", MEDIUM_BRIGHTNESS)
        if (currentBrightness == LOW_BRIGHTNESS) {
            SQLHelper.getInstance(this).saveSetting("brightness", MEDIUM_BRIGHTNESS)
            Utils.setBrightness(this, MEDIUM_BRIGHTNESS)
        } else if (currentBrightness == MEDIUM_BRIGHTNESS) {
            SQLHelper.getInstance(this).saveSetting("brightness", HIGH_BRIGHTNESS)
            Utils.setBrightness(this, HIGH_BRIGHTNESS)
        } else if (currentBrightness == HIGH_BRIGHTNESS) {
            SQLHelper.getInstance(this).saveSetting("brightness", LOW_BRIGHTNESS)
            Utils.setBrightness(this, LOW_BRIGHTNESS)
        }
    }

    private fun updateBackground() {
        try {
            val img = SQLHelper.getInstance(this).getSetting("back")
            if (img != null && !img.isEmpty()) {
                if (img.startsWith("content://")) {
                    imgBackground?.setImageURI(Uri.parse(img))
                } else {
                    imgBackground?.setImageURI(Uri.parse("file:///" + Utils.getBackgroundsFolder() + img))
                }
            } else {
                imgBackground?.setImageResource(R.drawable.default_back)
            }
        } catch (e: Exception) {
            imgBackground?.setImageResource(R.drawable.default_back)
        }

    }

    /**
     * Does nothing once ads are purchased, and also does nothing before the interstitial has been
     * created.
     */
    private fun requestNewInterstitial() {
        if (!isAdPurchased) {
            val adRequest = AdRequest.Builder().build()
            if (mInterstitialAd != null) mInterstitialAd!!.loadAd(adRequest)
        }
    }

    /**
     * Needs a Bluetooth address saved under "bluetooth_list_preference". Without one it offers to
     * open settings. With one it starts the gateway and restarts the polling loop.
     */
    private fun startODB() {
        val remoteDevice = PreferenceManager.getDefaultSharedPreferences(this).getString("bluetooth_list_preference", "")
        if (remoteDevice!!.isEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.need_select_obd)
            builder.setPositiveButton(getString(R.string.settings)) { dlg, which -> Utils.openSettings(this@MainActivity) }
            builder.setNegativeButton(R.string.cancel, null)
            builder.create().show()
        } else {
            doBindService()
            // Removing callbacks before posting keeps exactly one polling loop, even when start is
            // pressed repeatedly.
            handler.removeCallbacks(mQueueCommands)
            handler.post(mQueueCommands)
        }
    }

    /**
     * Asks the gateway service to stop by sending it the stop action through startService.
     */
    private fun stopODB() {
        val serviceIntent = Intent(this, ObdGatewayService::class.java)
        serviceIntent.action = "ru.zenmerel.cardashboard.io.ACTION_STOP"
        startService(serviceIntent)
    }

    /**
     * The gateway is restarted only when running, so new settings reach a running session. If it
     * was not running, it stays off.
     */
    private fun applySettings() {
        queryPurchasedItems()
        updateBackground()
        if (odbFragment.isOdbRunning) {
            stopODB()
            startODB()
        }
    }

    /**
     * REQUEST_SETTINGS reapplies settings, REQUEST_MUSIC plays the picked track, and VIDEO_SELECT
     * plays the picked video. These branches read data with !! and require a returned intent.
     */
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (reqCode == Utils.REQUEST_SETTINGS) {
                applySettings()
            } else if (reqCode == REQUEST_MUSIC) {
                val audioIndex = data!!.getIntExtra("audioIndex", 0)
                playAudio(audioIndex)
            } else if (reqCode == Utils.VIDEO_SELECT) {
                val selectedVideo = data!!.data
                // When an ad is ready, the video starts only after the ad is closed, and the next
                // ad is requested then; otherwise the video plays at once.
                if (mInterstitialAd!!.isLoaded) {
                    mInterstitialAd!!.adListener = object : AdListener() {
                        override fun onAdClosed() {
                            playVideo(selectedVideo)
                            requestNewInterstitial()
                            super.onAdClosed()
                        }
                    }
                    mInterstitialAd!!.show()
                } else {
                    playVideo(selectedVideo)
                }
            }
        }

        if (resultCode == Activity.RESULT_OK && reqCode == Utils.IMAGE_SELECT) {
            val selectedImageUri = data?.data
            SQLHelper.getInstance(this).saveSetting("back", selectedImageUri.toString())
            imgBackground?.setImageURI(selectedImageUri)
        }

        super.onActivityResult(reqCode, resultCode, data)
    }

    /**
     * Pauses music before opening the video screen with the picked URI.
     */
    private fun playVideo(uri: Uri) {
        val intent = Intent(this@MainActivity, VideoActivity::class.java)
        intent.data = uri
        intent.action = "ru.zenmerel.cardashboard.action.VIEW"
        pauseAudio()
        startActivity(intent)
    }

    /**
     * Maps the command name to an id through Utils.LookUpCommand, then hands the OBD page both the
     * value and the whole job.
     */
    override fun stateUpdate(job: ObdCommandJob) {
        val cmdResult = job.command.calculatedResult
        val cmdID = Utils.LookUpCommand(job.command.name)
        Log.v(TAG, "stateUpdate : " + job.command.name + " = " + cmdResult + " id= " + cmdID)
        odbFragment.updateValue(cmdID, cmdResult)
        odbFragment.updateJob(job)
    }

    /**
     * Without the ad purchase and with an ad loaded, music pauses, the ad shows, and on close
     * music resumes before the catalog opens. In every other case the catalog opens directly. Its
     * result comes back as REQUEST_MUSIC.
     */
    override fun onMusicClick() {
        if (!isAdPurchased) {
            if (mInterstitialAd!!.isLoaded) {
                pauseAudio()
                mInterstitialAd!!.adListener = object : AdListener() {
                    override fun onAdClosed() {
                        playResume()
                        startActivityForResult(Intent(this@MainActivity, MusicCatalogActivity::class.java), REQUEST_MUSIC)
                        requestNewInterstitial()
                        super.onAdClosed()
                    }
                }
                mInterstitialAd!!.show()
            } else {
                startActivityForResult(Intent(this@MainActivity, MusicCatalogActivity::class.java), REQUEST_MUSIC)
            }
        } else {
            startActivityForResult(Intent(this@MainActivity, MusicCatalogActivity::class.java), REQUEST_MUSIC)
        }

    }

    /**
     * Shows artist, title and total duration for the new track, or "---" when no track is given.
     */
    override fun onMediaPlayerAudioChanged(audio: Audio?) {
        if (audio != null) {
            Log.v(TAG, "onMediaPlayerStateChanged: " + audio.title)
            tvTrackName!!.text = audio.artist + " - " + audio.title + " (" + Utils.millisecondsToProgressString(this, audio.duration) + ")"
        } else {
            Log.v(TAG, "onMediaPlayerStateChanged:  AUDIO NULL")
            tvTrackName!!.text = "---"
        }
    }

    override fun onMediaPlayerPaused() {
        isPlaying = false
    }

    override fun onMediaPlayerPlay() {
        isPlaying = true
    }

    override fun onMediaPlayerStop() {
        isPlaying = false
    }

    /**
     * Same label as onMediaPlayerAudioChanged, but it shows the current position given by progress
     * instead of the duration.
     */
    override fun onMediaProgress(audio: Audio?, progress: Int) {
        if (audio != null) {
            tvTrackName!!.text = audio.getArtist() + " - " + audio.getTitle() + " (" + Utils.millisecondsToProgressString(this, progress.toLong()) + ")"
        } else {
            tvTrackName!!.text = "---"
        }
    }

    /**
     * The fragment passes its current running state, so a running session is stopped and a stopped
     * one is started.
     */
    override fun onStartButtonClick(running: Boolean) {
        if (running) {
            stopODB()
        } else {
            startODB()
        }
    }

    /**
     * Clears the helper's async-in-progress flag, then queries inventory only after setup is done.
     * A query already in progress is caught and only printed.
     */
    private fun queryPurchasedItems() {
        iabHelper?.flagEndAsync()
        try {
            if (iabHelper != null) {
                if (iabHelper!!.isSetupDone) {
                    iabHelper!!.queryInventoryAsync(mQueryFinishedListener)
                }
            }
        } catch (e: IabHelper.IabAsyncInProgressException) {
            e.printStackTrace()
        }

    }

    override fun onSettingsClick() {
        Utils.openSettings(this)
    }

    /**
     * Launches the OBD purchase flow with request code 10001. The result goes to
     * mPurchaseFinishedListener, and nothing starts while setup is unfinished or another async
     * operation runs.
     */
    override fun onBuyOBDClick() {
        iabHelper?.flagEndAsync()
        try {
            if (iabHelper != null && !iabHelper!!.isAsyncInProgress && iabHelper!!.isSetupDone) {
                iabHelper!!.launchPurchaseFlow(this, "id_obd_feature_352651", 10001, mPurchaseFinishedListener, "YOUR_DEVELOPER_PAYLOAD")
            }
        } catch (e: IabHelper.IabAsyncInProgressException) {
            e.printStackTrace()
        }

    }

    /**
     * A null result is ignored and leaves the previous weather on screen. The ice icon shows only
     * below 0, e.g. -3 shows it and 0 hides it.
     */
    override fun gotWeatherInfo(weatherInfo: WeatherInfo?, errorType: YahooWeather.ErrorType?) {
        if (weatherInfo != null) {
            val city = weatherInfo.getLocationCity()
            findViewById<TextView>(R.id.tvCity).text = city
            val temp = weatherInfo.getCurrentTemp().toString()
            findViewById<TextView>(R.id.tvTemp).text = temp

            findViewById<ImageView>(R.id.ivIce).visibility = if (weatherInfo.getCurrentTemp() < 0) View.VISIBLE else View.INVISIBLE
            setWeatherIcon(weatherInfo)
        }
    }

    /**
     * Maps the current condition code to one of the weather drawables; codes outside 1 to 47 fall
     * to the clear-day icon.
     */
    private fun setWeatherIcon(weatherInfo: WeatherInfo) {
        var ico = R.drawable.storm
        val code = weatherInfo.getCurrentCode()
        when (code) {
            1 // 1 tropical storm
            -> ico = R.drawable.storm
            2 // 2 hurricane
            -> ico = R.drawable.storm
            3 // 3 severe thunderstorms
            -> ico = R.drawable.storm
            4 // 4 thunderstorms
            -> ico = R.drawable.storm
            5 // 5 mixed rain and snow
            -> ico = R.drawable.storm
            6 // 6 mixed rain and sleet
            -> ico = R.drawable.storm
            7 // 7 mixed snow and sleet
            -> ico = R.drawable.storm
            8 // 8 freezing drizzle
            -> ico = R.drawable.storm
            9 // 9 drizzle
            -> ico = R.drawable.storm
            10 // 10 freezing rain
            -> ico = R.drawable.rain
            11 // 11 showers
            -> ico = R.drawable.rain
            12 // 12 showers
            -> ico = R.drawable.rain
            13 // 13 snow flurries
            -> ico = R.drawable.snow
            14 // 14 light snow showers
            -> ico = R.drawable.snow
            15 // 15 blowing snow
            -> ico = R.drawable.snow
            16 // 16 snow
            -> ico = R.drawable.snow
            17 // 17 hail
            -> ico = R.drawable.mostlyrain
            18 // 18 sleet
            -> ico = R.drawable.storm
            19 // 19 dust
            -> ico = R.drawable.mostlyrain
            20 // 20 foggy
            -> ico = R.drawable.foggy
            21 // 21 haze
            -> ico = R.drawable.foggy
            22 // 22 smoky
            -> ico = R.drawable.foggy
            23 // 23 blustery
            -> ico = R.drawable.foggy
            24 // 24 windy
            -> ico = R.drawable.foggy
            25 // 25 cold
            -> ico = R.drawable.snow
            26 // 26 cloudy
            -> ico = R.drawable.day_cloudy
            27 // 27 mostly cloudy (night)
            -> ico = R.drawable.night_cloudy
            28 // 28 mostly cloudy (day)
            -> ico = R.drawable.day_mostlycloudy
            29 // 29 partly cloudy (night)
            -> ico = R.drawable.night_cloudy
            30 // 30 partly cloudy (day)
            -> ico = R.drawable.day_cloudy
            31 // 31 clear (night)
            -> ico = R.drawable.night_clear
            32 // 32 sunny
            -> ico = R.drawable.day_clear
            33 // 33 fair (night)
            -> ico = R.drawable.night_clear
            34 // 34 fair (day)
            -> ico = R.drawable.day_clear
            35 // 35 mixed rain and hail
            -> ico = R.drawable.rain
            36 // 36 hot
            -> ico = R.drawable.day_clear
            37 // 37 isolated thunderstorms
            -> ico = R.drawable.storm
            38 // 38 scattered thunderstorms
            -> ico = R.drawable.storm
            39 // 39 scattered thunderstorms
            -> ico = R.drawable.storm
            40 // 40 scattered showers
            -> ico = R.drawable.storm
            41 // 41 heavy snow
            -> ico = R.drawable.snow
            42 // 42 scattered snow showers
            -> ico = R.drawable.snow
            43 // 43 heavy snow
            -> ico = R.drawable.snow
            44 // 44 partly cloudy
            -> ico = R.drawable.day_mostlycloudy
            45 // thundershowers
            -> ico = R.drawable.storm
            46 // snow showers
            -> ico = R.drawable.mostlyrain
            47 // isolated thundershowers
            -> ico = R.drawable.storm
            else -> ico = R.drawable.day_clear
        }
        val weatherIconDrawable = ContextCompat.getDrawable(this, ico)
        val ivWeather = findViewById<ImageView>(R.id.ivWeather)
        ivWeather.setImageDrawable(weatherIconDrawable)
    }

    //MENU
    fun onMenuItemClick(view: View) {
        val i: Intent
        when (view.id) {
            R.id.llAuto -> {
                i = Intent(this, DiagHelpActivity::class.java)
                startActivity(i)
            }
            R.id.llOBD -> {
                i = Intent(this, ProtocolsActivity::class.java)
                startActivity(i)
            }
            R.id.llAlterTheme -> {
                dialogTheme()
            }
            R.id.llBluetooth -> {
                selectBTDevice()
            }
            R.id.llMetrics -> {
                // Toggles between kilometres and miles, which onRangeUpdated and
                // onMyLocationReceived read on their next call.
                TheApp.km = !TheApp.km
            }
            R.id.llBackgroundCatalog -> {
                i = Intent(this, CustomThemeActivity::class.java)
                startActivity(i)
            }
            R.id.llBackgroundGallery -> {
                Utils.selectImage(this)
            }
        }
        findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.END)
    }

    fun onDayMileageClick(view: View) {
        val i: Intent = Intent(this, NightModeActivity::class.java)
        startActivity(i)
    }

    /**
     * Serves pages from the shared pages list by position; titles are 1-based, so position 0 is
     * "OBJECT 1".
     */
    inner class PagesAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return pages!![position]
        }

        override fun getCount(): Int {
            return pages!!.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return "OBJECT " + (position + 1)
        }
    }

    /**
     * Installs a new adapter so the pager builds its pages again, which dialogTheme uses after a
     * theme change.
     */
    fun resetAdapter() {
        val fragmentManager = supportFragmentManager
        val adapter = PagesAdapter(fragmentManager)
        viewPager?.adapter = adapter
    }

    /**
     * Applies the button shape of themes 1 to 4 to the three volume buttons. Any other theme value
     * leaves the backgrounds unchanged, and missing buttons are skipped.
     */
    fun checkTheme() {
        val theme = TheApp.theme
        if (theme == 1) {
            btnVolumeUp?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_1)
            btnMute?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_1)
            btnVolumeDown?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_1)
        } else if (theme == 2) {
            btnVolumeUp?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_2)
            btnMute?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_2)
            btnVolumeDown?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_2)
        } else if (theme == 3) {
            btnVolumeUp?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_3)
            btnMute?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_3)
            btnVolumeDown?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_3)
        } else if (theme == 4) {
            btnVolumeUp?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_4)
            btnMute?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_4)
            btnVolumeDown?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_4)
        }
    }


    /**
     * The dialog variable is assigned after the listeners are set, and the listeners can only fire
     * once the dialog is shown, so cancel always reaches the created dialog.
     */
    fun dialogTheme() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_theme, null)
        var alertDialog: AlertDialog? = null
        val builder = AlertDialog.Builder(this, R.style.AlertDialogCustom)
        builder.setView(view)
        // Each of the four theme views saves its theme, restyles the buttons, rebuilds the pager
        // and closes the dialog.
        var v = view.findViewById<View>(R.id.vTheme1)
        v.setOnClickListener(android.view.View.OnClickListener {
            TheApp.theme = 1
            checkTheme()
            resetAdapter()
            alertDialog?.cancel()
        })
        v = view.findViewById(R.id.vTheme2)
        v.setOnClickListener(android.view.View.OnClickListener {
            TheApp.theme = 2
            checkTheme()
            resetAdapter()
            alertDialog?.cancel()
        })
        v = view.findViewById(R.id.vTheme3)
        v.setOnClickListener(android.view.View.OnClickListener {
            TheApp.theme = 3
            checkTheme()
            resetAdapter()
            alertDialog?.cancel()
        })
        v = view.findViewById(R.id.vTheme4)
        v.setOnClickListener(android.view.View.OnClickListener {
            TheApp.theme = 4
            checkTheme()
            resetAdapter()
            alertDialog?.cancel()
        })
        alertDialog = builder.create()
        alertDialog!!.setTitle("Выберите тему:")
        alertDialog.show()
    }

    fun selectBTDevice() {
        // A null default adapter means Bluetooth is not supported, so only a toast is shown.
        val ba = BluetoothAdapter.getDefaultAdapter()
        if (ba == null) {
            Toast.makeText(this, R.string.bt_not_supported, Toast.LENGTH_LONG).show()
        } else {

            val pairedDevices = ba.bondedDevices

            // The label and address lists are filled in the same order, so the tapped index
            // selects the matching address. With no bonded devices the dialog has no items.
            val pairedDeviceStrings = ArrayList<CharSequence>()
            val vals = ArrayList<CharSequence>()
            if (pairedDevices.size > 0) {
                for (device in pairedDevices) {
                    pairedDeviceStrings.add(device.name + "\n" + device.address)
                    vals.add(device.address)
                }
            }
            val builder = AlertDialog.Builder(this)
            builder.setItems(pairedDeviceStrings.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                Toast.makeText(this@MainActivity, "Selected " + pairedDeviceStrings[which] + " [" + vals[which] + "]", Toast.LENGTH_LONG).show()
                establishConnection(vals[which])
            }
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * commit() writes synchronously, so the restarted service reads the newly chosen address. The
     * progress dialog closes after 5 s whatever the connection outcome.
     */
    private fun establishConnection(device: CharSequence) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The address is saved under the same key startODB checks for.
        preferences.edit().putString("bluetooth_list_preference", device.toString()).commit()
        progressDialog = ProgressDialog(this, R.style.AlertDialogCustom)
        progressDialog!!.setCancelable(true)
        progressDialog!!.setMessage("Connecting to " + device + "...")
        progressDialog!!.show()
        launch(UI) {
            delay(5000)
            // The progress dialog is dismissed after 5 seconds; a later call replaces it in the
            // field, so only the newest dialog is dismissed.
            progressDialog?.dismiss()
        }

        val intent = Intent(this, ObdGatewayService::class.java)
        intent.action = "ru.zenmerel.cardashboard.io.ACTION_RESTART"
        startService(intent)

    }

    override fun onMyLocationReceived(location: Location) {
        // Speed in m/s times 3.6 gives km/h, e.g. 17 m/s is 61.2 and truncates to 61, which is
        // over 60 and shows the limit icon. In miles mode the icon is left as it was.
        if (TheApp.km) {
            findViewById<ImageView>(R.id.ivLimit).visibility = if ((location.getSpeed() * 3600 / 1000).toInt() > 60) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun onRangeUpdated(range: Float) {
        Log.d(TAG, "onRangeUpdated: " + range)
        val tvRange = findViewById<TextView>(R.id.tvRange)
        // Range is divided by 1000 for kilometres or 1609 for miles, then truncated, e.g. 25000
        // gives 25 or 15.
        val mileage = if (TheApp.km) range / 1000 else range / 1609
        tvRange.text = mileage.toInt().toString()
        findViewById<TextView>(R.id.tvMetrics).text = if (TheApp.km) getString(R.string.km) else getString(R.string.ml)
    }

    fun startGoogleNow() {
        // Opens whichever activity handles the system assist intent.
        val googleNowIntent = Intent(Intent.ACTION_ASSIST)
        startActivity(googleNowIntent)
    }

    override fun onBackPressed() {
        // Back does not finish this screen; it hands HOME resolution to another launcher through
        // chooseLauncher.
        chooseLauncher(this)
    }

    companion object {

        /**
         * Action of the broadcast that playAudio sends to switch tracks when the player is already
         * bound.
         */
        val Broadcast_PLAY_NEW_AUDIO = "ru.zenmerel.cardashboard.audioplayer.PlayNewAudio"
        val REQUEST_ENABLE_BT = 1001
        private val TAG = "MainActivity"
        val REQUEST_MUSIC = 1003
        /**
         * The three brightness steps cycled by updateBrightness; MEDIUM is also the default in
         * onCreate.
         */
        private val LOW_BRIGHTNESS = 0
        private val MEDIUM_BRIGHTNESS = 127
        private val HIGH_BRIGHTNESS = 255

    }
}

package ru.zenmerel.cardashboard;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.elm.Elm327Adapter;
import com.elm.VehicleState;
import com.github.pires.obd.commands.PersistentCommand;

import io.reactivex.subjects.PublishSubject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.zenmerel.cardashboard.data.DTCDatabase;
import ru.zenmerel.cardashboard.data.SQLHelper;
import ru.zenmerel.cardashboard.fragments.StartFragment;
import ru.zenmerel.cardashboard.io.ObdGatewayService;
import ru.zenmerel.cardashboard.services.MediaPlayerService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host of the app. Its one run, {@link #start()}, launches MainActivity as the launcher
 * would and prints what the main screen shows, page by page, saving a PNG of it where native graphics allow:
 * <pre>mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false</pre>
 * The static methods are the host's part (what a device and its store would do) and the tests reuse them: permissions,
 * the stand-ins' data files, the battery, a GPS fix, the store's billing service, a bonded ELM327 adapter on the
 * Bluetooth socket, and the delivery of every started service to the real service class, since Robolectric only
 * records startService.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static final String OBD_ADDRESS = "00:1D:A5:68:98:8B";
    public static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** The car behind the ELM327 adapter stand-in; a test may change it. */
    public static VehicleState vehicle;
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        MainActivity activity = launch().get();
        runFor(1500);
        System.out.println(screen(activity));
        savePng(activity, new File("target/main-screen.png"));
    }

    /** Everything the device and the store hand the app before it starts. */
    public static void prepareHost() throws Exception {
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);

        System.setProperty("cardashboard.weather.file", resource("weather.json"));
        System.setProperty("cardashboard.firebase.database.file", resource("firebase/database.json"));
        System.setProperty("cardashboard.firebase.storage.dir", resource("firebase/storage"));

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(0, 55.75, 37.62));

        // The store: its billing service answers the bind intent of package com.android.vending.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = BillingServiceStandIn.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(billing, info);
        Service store = Robolectric.buildService(BillingServiceStandIn.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), store.onBind(billing));

        // The player is bound as well as started: its binder comes from the real service.
        Intent player = new Intent(app, MediaPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(player, player.getComponent(),
                service(MediaPlayerService.class.getName()).onBind(player));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(OBD_ADDRESS);
        shadowOf(device).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        vehicle = new VehicleState();
    }

    /**
     * Puts a track in the device's media store (set up on first use) as the media scanner would, and gives the player
     * its length. A non-null art names the album's art file, written into the device's Music folder as a blue picture.
     */
    public static String putTrack(String artist, String album, String title, int seconds, String art) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(MediaStore.AUTHORITY)) {
            if (!(client.getLocalContentProvider() instanceof MediaStoreHost)) {
                Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
            }
        }
        ContentValues track = new ContentValues();
        track.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/" + artist + " - " + title + ".mp3");
        track.put(MediaStore.Audio.Media.ARTIST, artist);
        track.put(MediaStore.Audio.Media.ALBUM, album);
        track.put(MediaStore.Audio.Media.TITLE, title);
        track.put(MediaStore.Audio.Media.DURATION, seconds * 1000);
        if (art != null) {
            File file = new File(android.os.Environment.getExternalStorageDirectory(), "Music/" + art);
            file.getParentFile().mkdirs();
            java.nio.file.Files.copy(StartApp.class.getResourceAsStream("/firebase/storage/backgorounds/sea.png"),
                    file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            track.put(MediaStore.Audio.Albums.ALBUM_ART, file.getPath());
        }
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getAsString(MediaStore.Audio.Media.DATA)),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return track.getAsString(MediaStore.Audio.Media.DATA);
    }

    /** The app's statics as a new process has them: Robolectric runs every test in one JVM. */
    public static void freshProcess() {
        TheApp.km = true;
        TheApp.theme = 0;
        ReflectionHelpers.setStaticField(SQLHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DTCDatabase.class, "mInstance", null);
        PersistentCommand.reset();
        StartFragment.onObdClick = PublishSubject.create();
    }

    /** Starts the app as the launcher does, TheApp having been created by the host first. */
    public static ActivityController<MainActivity> launch() throws Exception {
        prepareHost();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        pump();
        return controller;
    }

    /** Hands each started or stopped service to the real class, then runs what the main thread has queued. */
    public static void pump() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records binds here too; the store's service is answered by its registered binder.
            if (intent.getComponent() == null) continue;
            if (ObdGatewayService.ACTION_RESTART.equals(intent.getAction())) plugAdapter();
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            Service stopped = services.remove(intent.getComponent().getClassName());
            if (stopped != null) stopped.onDestroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app and its services run for a while, as time passes on a device. */
    public static void runFor(long millis) throws Exception {
        long end = SystemClock.uptimeMillis() + millis;
        do {
            pump();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        } while (SystemClock.uptimeMillis() < end);
        pump();
    }

    /** A GPS fix as the location provider reports it, a second after the one before. */
    public static void feedGps(float speed, double latitude, double longitude) throws Exception {
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).simulateLocation(fix(speed, latitude, longitude));
        pump();
    }

    /** An app the user has installed, with a launcher activity unless {@code launchable} is false. */
    public static void installApp(String packageName, boolean launchable) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setApplicationIcon(packageName, new ColorDrawable(0xFF2E7D32));
        if (!launchable) return;
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    public static Service service(String className) throws Exception {
        Service service = services.get(className);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            services.put(className, service);
        }
        return service;
    }

    /** A fresh ELM327 adapter stand-in on the socket that the bonded device opens next. */
    private static void plugAdapter() throws Exception {
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(OBD_ADDRESS)
                .createRfcommSocketToServiceRecord(SERIAL_UUID);
        new Elm327Adapter(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), vehicle).start();
    }

    private static Location fix(float speed, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static String resource(String name) {
        return new File(StartApp.class.getClassLoader().getResource(name).getFile()).getPath();
    }

    /** The texts of the visible views: the bars around the pager, then each page. */
    public static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder("== main screen ==\n");
        texts(activity.findViewById(R.id.drawer), out);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        for (int i = 0; i < pages.getCount(); i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment page = pages.getItem(i);
            out.append("== page ").append(i).append(": ").append(page.getClass().getSimpleName()).append(" ==\n");
            if (page.getView() != null) texts(page.getView(), out);
        }
        pager.setCurrentItem(0, false);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || view instanceof ViewPager) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            out.append("  ").append(id).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void savePng(Activity activity, File file) {
        try {
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Picture of the main screen: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No picture of the screen on this machine: " + e);
        }
    }
}

/*
 * Drives the main dashboard screen under Robolectric, each test starting from StartApp.launch or
 * from Robolectric.buildActivity after StartApp.prepareHost, then clicking views, feeding GPS
 * points and moving the main looper's clock. Assertions read back what the activity produced: view
 * texts and visibilities, the resource ids drawables came from, started activities and services,
 * shown dialogs, the music stream volume, shared preferences and SQLHelper settings. Saved state
 * such as the chosen background or the rated flag outlives an activity only within one test, so
 * the background and rating tests build a second activity to check what a later start does with
 * it.
 */
package ru.zenmerel.cardashboard;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import ru.zenmerel.cardashboard.data.SQLHelper;
import ru.zenmerel.cardashboard.fragments.ApplicationsFragment;
import ru.zenmerel.cardashboard.fragments.ODBFragment;
import ru.zenmerel.cardashboard.fragments.StartFragment;
import ru.zenmerel.cardashboard.io.ObdGatewayService;
import ru.zenmerel.cardashboard.services.ProtocolsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Each test is a fresh process: the app's statics start as a device would start them. */
    @Before
    public void freshProcess() {
        StartApp.freshProcess();
    }

    /**
     * Gives the resource id Robolectric recorded when the drawable was inflated, so tests can tell
     * which drawable a view shows without comparing bitmaps.
     */
    static int res(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Reads a TextView's text as a plain String; the cast throws ClassCastException if the id
     * names another kind of view.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs every task already due on the main looper without moving its clock, so work a click
     * posts, such as dismissing a dialog, settles before the asserts; delayed tasks need idleFor
     * instead.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsWithItsThreePagesBatteryBackgroundAndWeather() throws Exception {
        MainActivity activity = StartApp.launch().get();
        // The ViewPager's adapter is cast to FragmentPagerAdapter, whose getItem gives the
        // fragment for each page index from 0 to 2.
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter();

        assertEquals(3, pages.getCount());
        assertTrue(pages.getItem(0) instanceof StartFragment);
        assertTrue(pages.getItem(1) instanceof ODBFragment);
        assertTrue(pages.getItem(2) instanceof ApplicationsFragment);
        // Battery text is the level followed by a percent sign, and default_back shows because no
        // gallery picture has been saved yet in this test.
        assertEquals("45%", text(activity, R.id.tvBatteryLevel));
        assertEquals(R.drawable.default_back, res(((ImageView) activity.findViewById(R.id.imgBackground)).getDrawable()));
        // The fix is in Moscow: -5 degrees, code 16 (snow).
        assertEquals("Moscow", text(activity, R.id.tvCity));
        assertEquals("-5", text(activity, R.id.tvTemp));
        // At -5 degrees the ice icon is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivIce).getVisibility());
        assertEquals(R.drawable.snow, res(((ImageView) activity.findViewById(R.id.ivWeather)).getDrawable()));
    }

    @Test
    public void startsWithoutWeatherDataOrLocation() throws Exception {
        StartApp.prepareHost();
        // With this system property cleared, the first activity has no weather data to read; the
        // second start also has no last GPS location. Both must still come up.
        System.clearProperty("cardashboard.weather.file");
        MainActivity noData = Robolectric.buildActivity(MainActivity.class).setup().get();
        // StartApp.pump follows each setup so work the start queued is done before the next step.
        StartApp.pump();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        MainActivity noFix = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.pump();

        // In both cases tvCity stays empty, while the battery level, which needs neither weather
        // nor location, still shows.
        for (MainActivity activity : new MainActivity[]{noData, noFix}) {
            assertEquals("", text(activity, R.id.tvCity));
            assertEquals("45%", text(activity, R.id.tvBatteryLevel));
        }
    }

    @Test
    public void volumeButtonsMuteAndStep() throws Exception {
        MainActivity activity = StartApp.launch().get();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        ImageView mute = activity.findViewById(R.id.btnMute);
        // One step below maximum so both directions can be checked: mute drops to 0, unmute
        // restores this level rather than the maximum, one Down gives level - 1, and three Ups
        // would reach level + 2 but stop at the maximum.
        int level = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 1;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);

        mute.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The icon shows what the next click does: ic_volume_on while muted, ic_volume_off while
        // sound plays.
        assertEquals(R.drawable.ic_volume_on, res(mute.getDrawable()));
        mute.performClick();
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_off, res(mute.getDrawable()));

        activity.findViewById(R.id.btnVolumeDown).performClick();
        assertEquals(level - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        for (int i = 0; i < 3; i++) activity.findViewById(R.id.btnVolumeUp).performClick();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void drawerOpensScreensAndTakesABackgroundFromTheGallery() throws Exception {
        MainActivity activity = StartApp.launch().get();

        // getNextStartedActivity consumes the intent it returns, so each assert sees only the
        // activity its own click started.
        activity.findViewById(R.id.llAuto).performClick();
        assertEquals(DiagHelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.llOBD).performClick();
        assertEquals(ProtocolsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.llBackgroundCatalog).performClick();
        assertEquals(CustomThemeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The gallery row starts an ACTION_PICK for a result, which receiveResult answers below.
        activity.findViewById(R.id.llBackgroundGallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery app answers with its own content URI for the picture.
        Uri image = Uri.parse("content://com.android.gallery3d.provider/picasa/item/7");
        // The supplier lets the shadowed ContentResolver open that URI from a picture among the
        // test resources, so the activity can decode it.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(image, () -> getClass().getResourceAsStream("/firebase/storage/backgorounds/sea.png"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        // RESULT_OK stores the URI string under the "back" setting and puts it on imgBackground;
        // mUri is the ImageView field setImageURI fills, read by reflection because it has no
        // getter.
        assertEquals(image.toString(), SQLHelper.getInstance(activity).getSetting("back"));
        ImageView background = activity.findViewById(R.id.imgBackground);
        assertEquals(image, ReflectionHelpers.getField(background, "mUri"));
        assertNotEquals(R.drawable.default_back, res(background.getDrawable()));
        // The next start shows it again from the "back" setting.
        background = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.imgBackground);
        assertEquals(image, ReflectionHelpers.getField(background, "mUri"));
        assertNotNull(background.getDrawable());
    }

    @Test
    public void themeDialogRestylesButtonsAndPages() throws Exception {
        MainActivity activity = StartApp.launch().get();
        // The three arrays are indexed alike: theme view i in the dialog goes with button shape i
        // and colour i.
        int[] views = {R.id.vTheme1, R.id.vTheme2, R.id.vTheme3, R.id.vTheme4};
        int[] shapes = {R.drawable.button_shape_1, R.drawable.button_shape_2, R.drawable.button_shape_3, R.drawable.button_shape_4};
        int[] colours = {R.color.colorTheme1, R.color.colorTheme2, R.color.colorTheme3, R.color.colorTheme4};
        for (int i = 0; i < 4; i++) {
            // The dialog is opened again each round because a pick closes it.
            activity.findViewById(R.id.llAlterTheme).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(views[i]).performClick();
            idle();

            assertFalse(dialog.isShowing());
            assertEquals(shapes[i], res(activity.findViewById(R.id.btnMute).getBackground()));
            assertEquals(shapes[i], res(activity.findViewById(R.id.btnVolumeUp).getBackground()));
            // The first fragment in the manager holding odbFragment is taken as the start page;
            // its clock text must take the theme colour, and the first tile of the ODB page's
            // first parameter row the theme shape.
            View start = activity.odbFragment.getFragmentManager().getFragments().get(0).getView();
            assertEquals(activity.getResources().getColor(colours[i]), ((TextView) start.findViewById(R.id.tvTime)).getCurrentTextColor());
            View tile = ((ViewGroup) activity.odbFragment.getView().findViewById(R.id.llODBParams1)).getChildAt(0);
            assertEquals(shapes[i], res(tile.getBackground()));
        }
    }

    @Test
    public void bluetoothPickSavesTheAdapterAndRestartsTheService() throws Exception {
        MainActivity activity = StartApp.launch().get();

        activity.findViewById(R.id.llBluetooth).performClick();
        AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = devices.getListView();
        // Each paired adapter is listed as its name, a line break and its address.
        assertEquals("OBDII\n" + StartApp.OBD_ADDRESS, list.getAdapter().getItem(0).toString());
        // performItemClick needs a row view, so one is made from the adapter for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();

        // The pick saves the address under bluetooth_list_preference in the default shared
        // preferences and starts ObdGatewayService with ACTION_RESTART.
        assertEquals(StartApp.OBD_ADDRESS, PreferenceManager.getDefaultSharedPreferences(activity).getString("bluetooth_list_preference", ""));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ObdGatewayService.class.getName(), restart.getComponent().getClassName());
        assertEquals(ObdGatewayService.ACTION_RESTART, restart.getAction());
        // A progress dialog shows during the restart and must have closed within 6 seconds of
        // looper time.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(progress.isShowing());
    }

    @Test
    public void rangeFromLocationBroadcastsInKmAndMilesOpensNightMode() throws Exception {
        MainActivity activity = StartApp.launch().get();
        // Two points on the same longitude, the second 5066 m north, give a range shown in whole
        // kilometres: "5".
        StartApp.feedGps(0, 55.75, 37.62);
        // 0.0455 degrees of latitude north: about 5066 m.
        StartApp.feedGps(0, 55.7955, 37.62);
        assertEquals("5", text(activity, R.id.tvRange));
        assertEquals(activity.getString(R.string.km), text(activity, R.id.tvMetrics));

        activity.findViewById(R.id.llMetrics).performClick();
        // The repeated point adds no distance, so 5066 m in miles is about 3.15, shown as "3".
        StartApp.feedGps(0, 55.7955, 37.62);
        assertEquals("3", text(activity, R.id.tvRange));
        assertEquals(activity.getString(R.string.ml), text(activity, R.id.tvMetrics));

        ((View) activity.findViewById(R.id.tvRange).getParent()).performClick();
        // The clickable tile that opens night mode is the range view's parent.
        assertEquals(NightModeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void speedLimitIconShowsAbove60KmH() throws Exception {
        MainActivity activity = StartApp.launch().get();
        View limit = activity.findViewById(R.id.ivLimit);

        // Speed is in m/s: 20 m/s is 72 km/h, above 60, so the icon shows.
        StartApp.feedGps(20, 55.75, 37.62);
        assertEquals(View.VISIBLE, limit.getVisibility());
        // 16.67 m/s is 60.01 km/h, cut to 60: not above the limit.
        StartApp.feedGps(16.67f, 55.75, 37.62);
        assertEquals(View.INVISIBLE, limit.getVisibility());
        // 17 m/s is 61.2 km/h, above 60 again.
        StartApp.feedGps(17, 55.75, 37.62);
        assertEquals(View.VISIBLE, limit.getVisibility());
        // In miles the icon keeps its last state.
        activity.findViewById(R.id.llMetrics).performClick();
        StartApp.feedGps(1, 55.75, 37.62);
        assertEquals(View.VISIBLE, limit.getVisibility());
    }

    @Test
    public void rateDialogAfter30SecondsThanksOrOpensTheStoreAndIsSaved() throws Exception {
        MainActivity activity = StartApp.launch().get();
        Dialog before = ShadowDialog.getLatestDialog();
        // No new dialog after 20 seconds; 11 more, 31 in all, bring the rating dialog, so it
        // appears between those two marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(ShadowDialog.getLatestDialog() == before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());

        ((RatingBar) rate.findViewById(R.id.rb)).setRating(2);
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Спасибо за оценку!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSharedPreferences("rate", 0).getBoolean("rate", false));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // showRateDialog is called directly to answer a second time; a rating of 5 opens the app's
        // Play Store page.
        activity.showRateDialog();
        rate = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.rb)).setRating(5);
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=ru.zenmerel.cardashboard"),
                shadowOf(activity).getNextStartedActivity().getData());

        // Once rated, a new start offers no rating dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        // This start is built within the same test, so it reads the saved flag and no dialog
        // follows 31 seconds later.
        Dialog last = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(ShadowDialog.getLatestDialog() == last);
    }

    @Test
    @Config(instrumentedPackages = "com.kobakei.ratethisapp") // its days run on the device clock
    public void rateThisAppAsksAfterThreeDaysAndThreeLaunches() throws Exception {
        // Three starts within the same day show none of the library's platform AlertDialog, which
        // is a different class from the support AlertDialog of the rating dialog; after three days
        // of looper time, the fourth start shows it.
        StartApp.launch();
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(3));
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backHandsHomeToAnotherLauncher() throws Exception {
        MainActivity activity = StartApp.launch().get();
        // Back starts the home intent instead of finishing, and MainActivity's component stays
        // enabled.
        activity.onBackPressed();

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, MainActivity.class)));
    }
}

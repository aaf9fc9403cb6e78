/*
 * Robolectric tests of the first page of the main screen: the clock and date, the GPS speed with
 * its unit, the shortcut buttons and the seven app slots. Each test resets the app's statics,
 * starts the app through StartApp.launch (host set up, activity created, started services
 * delivered), then drives it with lifecycle calls, broadcasts, GPS fixes from StartApp.feedGps and
 * clicks. It then reads the TextViews back by id. The package-level static helpers here find the
 * page, read a text and check the clock against the time now.
 */
package ru.zenmerel.cardashboard;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import ru.zenmerel.cardashboard.data.SQLHelper;
import ru.zenmerel.cardashboard.fragments.StartFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenmerel.cardashboard.MainActivityTest.idle;
import static ru.zenmerel.cardashboard.MainActivityTest.res;

@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

    /**
     * Robolectric runs every test in one JVM, so units, theme, database singletons and the OBD
     * click subject are reset before each test.
     */
    @Before
    public void freshProcess() {
        StartApp.freshProcess();
    }

    /**
     * Whatever fragment the adapter's getItem(0) returns is cast to StartFragment; the result is
     * null if that fragment has no view yet.
     */
    static View startPage(MainActivity activity) {
        return ((StartFragment) ((android.support.v4.app.FragmentPagerAdapter)
                ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter()).getItem(0)).getView();
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView, and a NullPointerException if
     * the page lacks it.
     */
    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The clock as the app reads it; the minute may turn while the screen refreshes. */
    static void assertShowsNow(View page, String before) {
        // Time and date are joined by one space, in the same form as now(), so the two strings
        // compare directly.
        String shown = text(page, R.id.tvTime) + " " + text(page, R.id.tvDate);
        // The caller takes before just ahead of the action that refreshes the screen; if the
        // minute turns in between, the shown text equals now() instead.
        assertTrue(shown, shown.equals(before) || shown.equals(now()));
    }

    static String now() {
        return Utils.calendarToTime(Calendar.getInstance()) + " " + Utils.calendarToDate(Calendar.getInstance());
    }

    @Test
    public void clockAndDateOnResumeAndEachTickAndInNightMode() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = StartApp.launch();
        MainActivity activity = controller.get();
        View page = startPage(activity);
        // Pausing and then blanking tvTime means only onResume can have written the time checked
        // below.
        controller.pause();
        ((TextView) page.findViewById(R.id.tvTime)).setText("");
        String before = now();
        controller.resume();
        assertShowsNow(page, before);

        ((TextView) page.findViewById(R.id.tvDate)).setText("");
        before = now();
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertShowsNow(page, before);

        ((View) activity.findViewById(R.id.tvRange).getParent()).performClick();
        before = now();
        NightModeActivity night = Robolectric.buildActivity(NightModeActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        View nightPage = night.findViewById(android.R.id.content);
        assertShowsNow(nightPage, before);
        // A speed of 10 m/s is 36 km/h (10 × 3.6).
        StartApp.feedGps(10, 55.75, 37.62);
        assertEquals("36", text(nightPage, R.id.tvSpeed));
        assertEquals("km/h", text(nightPage, R.id.tvMetrics));
        ((ViewGroup) nightPage).getChildAt(0).performClick();
        assertTrue(night.isFinishing());
    }

    @Test
    public void speedInKmHAndMphWithTheUnitClearedBelowOne() throws Exception {
        MainActivity activity = StartApp.launch().get();
        View page = startPage(activity);
        // Before any fix arrives, the speed reads "--".
        assertEquals("--", text(page, R.id.tvSpeed));

        StartApp.feedGps(10, 55.75, 37.62);
        assertEquals("36", text(page, R.id.tvSpeed));
        assertEquals("km/h", text(page, R.id.tvMetrcs));
        // llMetrics switches the unit to mph; the next 10 m/s fix is about 22.37 mph, shown as
        // "22".
        activity.findViewById(R.id.llMetrics).performClick();
        StartApp.feedGps(10, 55.75, 37.62);
        assertEquals("22", text(page, R.id.tvSpeed));
        assertEquals("mph", text(page, R.id.tvMetrcs));
        // 0.5 m/s is 1.1 mph, still a whole unit; 0.4 m/s is 0.9 mph.
        StartApp.feedGps(0.5f, 55.75, 37.62);
        assertEquals("mph", text(page, R.id.tvMetrcs));
        StartApp.feedGps(0.4f, 55.75, 37.62);
        assertEquals("0", text(page, R.id.tvSpeed));
        assertEquals("", text(page, R.id.tvMetrcs));
    }

    @Test
    public void shortcutsNavigateWithTheLastFixPlayMusicShowObdAndLaunchApps() throws Exception {
        StartApp.installApp("com.example.player", true);
        MainActivity activity = StartApp.launch().get();
        View page = startPage(activity);
        // This fix becomes the navigation target, so the map intent below carries geo:55.7,37.6.
        StartApp.feedGps(3, 55.7, 37.6);

        page.findViewById(R.id.btnNavigation).performClick();
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals(Uri.parse("geo:55.7,37.6"), navigation.getData());
        page.findViewById(R.id.btnMusic).performClick();
        assertEquals("android.intent.action.MUSIC_PLAYER", shadowOf(activity).getNextStartedActivity().getAction());

        // The pager subscribes on a background thread.
        long end = System.currentTimeMillis() + 5000;
        while (!StartFragment.onObdClick.hasObservers() && System.currentTimeMillis() < end) Thread.sleep(10);
        // PublishSubject drops items sent while it has no observers, so the click waits for a
        // subscriber; it then moves the pager to page 1.
        page.findViewById(R.id.btnContacts).performClick();
        idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());

        page.findViewById(R.id.btnSettings).performClick();
        Intent apps = shadowOf(activity).getNextStartedActivity();
        // The app list opened with modeLauncher set launches the picked package instead of
        // returning it.
        assertTrue(apps.getBooleanExtra("modeLauncher", false));
        AppsListActivity list = Robolectric.buildActivity(AppsListActivity.class, apps).setup().get();
        ScreensTest.pick(list, "com.example.player");
        assertEquals("com.example.player", shadowOf(list).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void sevenAppSlotsPickLaunchAndReportAMissingApp() throws Exception {
        StartApp.installApp("com.example.maps", true);
        MainActivity activity = StartApp.launch().get();
        View page = startPage(activity);
        // Slots 1 to 7 all begin with the add icon.
        int[] slots = {R.id.btnApp1, R.id.btnApp2, R.id.btnApp3, R.id.btnApp4, R.id.btnApp5, R.id.btnApp6, R.id.btnApp7};
        for (int id : slots) {
            assertEquals(R.drawable.ic_content_add_box, res(((ImageButton) page.findViewById(id)).getDrawable()));
        }
        ImageButton slot = page.findViewById(R.id.btnApp7);

        slot.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppsListActivity.class.getName(), picker.intent.getComponent().getClassName());
        AppsListActivity list = Robolectric.buildActivity(AppsListActivity.class, picker.intent).setup().get();
        ScreensTest.pick(list, "com.example.maps");
        // The picker's result code and intent are handed back to the main activity as the system
        // would on return.
        shadowOf(activity).receiveResult(picker.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // The pick is stored under slot number 7 in the app's database.
        assertEquals("com.example.maps", SQLHelper.getInstance(activity).getMainApp(7));
        assertNotEquals(R.drawable.ic_content_add_box, res(slot.getDrawable()));

        slot.performClick();
        assertEquals("com.example.maps", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // Once the package is gone, a click on the slot shows the cannot_run_app dialog instead of
        // starting the app.
        shadowOf(activity.getPackageManager()).deletePackage("com.example.maps");
        slot.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.cannot_run_app),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}

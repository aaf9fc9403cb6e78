/*
 * Walks the secondary screens. SettingsActivity picks the bonded adapter and returns to
 * MainActivity, and the app picker grid returns a pick together with its slot. The navigator list
 * launches the chosen app, and the background catalog copies a picture, saves it as the background
 * and shows a banner unless the no-ads purchase is owned. pick taps a package in the picker grid,
 * until runs the app in 50 ms steps for at most 10 s, and layout sizes a view to 1200 by 1200
 * pixels so that list and recycler rows exist before they are clicked.
 */
package ru.zenmerel.cardashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import ru.zenmerel.cardashboard.adapters.CustomThemeViewHolder;
import ru.zenmerel.cardashboard.data.SQLHelper;
import ru.zenmerel.cardashboard.iab.IabResult;
import ru.zenmerel.cardashboard.iab.Inventory;
import ru.zenmerel.cardashboard.iab.Purchase;
import ru.zenmerel.cardashboard.io.ObdGatewayService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenmerel.cardashboard.MainActivityTest.idle;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void freshProcess() {
        StartApp.freshProcess();
    }

    /** Taps the app in the picker's grid. */
    static void pick(AppsListActivity list, String packageName) {
        // Clicks the first grid position whose package matches, using a view from the grid's
        // adapter; a package that is not listed ends in an AssertionError.
        GridView grid = list.findViewById(R.id.gvApps);
        for (int i = 0; i < grid.getCount(); i++) {
            if (packageName.equals(((ApplicationInfo) grid.getItemAtPosition(i)).packageName)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        }
        throw new AssertionError(packageName + " is not listed");
    }

    /** Runs the app until the condition holds, as a device would, for at most 10 s. */
    static void until(java.util.function.BooleanSupplier condition) throws Exception {
        // Unlike waitFor, it stops quietly at the deadline and then asserts the condition once
        // more, so a condition that turns true on the last step still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) StartApp.runFor(50);
        assertTrue(condition.getAsBoolean());
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1200, 1200);
    }

    @Test
    public void settingsPicksTheBondedAdapterAndItsResultReappliesSettings() throws Exception {
        MainActivity activity = StartApp.launch().get();
        activity.setObdPurchased(true);
        View start = activity.odbFragment.getView().findViewById(R.id.btnODBStart);
        start.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button of the need-an-adapter dialog starts SettingsActivity under
        // REQUEST_SETTINGS.
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Utils.REQUEST_SETTINGS, open.requestCode);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();
        ListPreference devices = (ListPreference) settings.getPreferenceScreen().findPreference("bluetooth_list_preference");
        assertArrayEquals(new CharSequence[]{"OBDII\n" + StartApp.OBD_ADDRESS}, devices.getEntries());
        ListView screen = settings.getListView();
        // The list is laid out first so that getChildAt(0), the bluetooth list preference row,
        // exists to be clicked.
        layout(screen);
        screen.performItemClick(screen.getChildAt(0), 0, 0);
        idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        idle();
        assertEquals(StartApp.OBD_ADDRESS, PreferenceManager.getDefaultSharedPreferences(settings).getString("bluetooth_list_preference", ""));
        // The settings screen already holds RESULT_OK after the pick, without being finished.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // A null result intent is enough; the next Start then sends the gateway service
        // ACTION_RESTART.
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, null);
        start.performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ObdGatewayService.ACTION_RESTART, service.getAction());
    }

    @Test
    public void appsListShowsLaunchableAppsAndReturnsThePickWithItsSlot() throws Exception {
        StartApp.prepareHost();
        StartApp.installApp("com.example.notes", true);
        StartApp.installApp("com.example.library", false);
        // appIndex 4 is the slot the pick is meant for, and it comes back in the result.
        AppsListActivity list = Robolectric.buildActivity(AppsListActivity.class,
                new Intent().putExtra("appIndex", 4)).setup().get();

        GridView grid = list.findViewById(R.id.gvApps);
        // The package installed with false must not appear anywhere in the grid.
        for (int i = 0; i < grid.getCount(); i++) {
            assertNotEquals("com.example.library", ((ApplicationInfo) grid.getItemAtPosition(i)).packageName);
        }
        pick(list, "com.example.notes");
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("com.example.notes", shadowOf(list).getResultIntent().getStringExtra("packageName"));
        assertEquals(4, shadowOf(list).getResultIntent().getIntExtra("appIndex", 0));
        // Picking only returns the package; nothing is launched.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void navigationSelectListsInstalledNavigatorsAndLaunchesThePick() throws Exception {
        StartApp.prepareHost();
        StartApp.installApp("com.waze", true);
        StartApp.installApp("ru.yandex.yandexnavi", false);
        StartApp.installApp("com.example.notes", true);
        NavigationSelectActivity select = Robolectric.buildActivity(NavigationSelectActivity.class).setup().get();
        RecyclerView list = select.findViewById(R.id.recyclerView);
        layout(list);

        // Of the three installed packages, only one row is shown: the launchable app outside the
        // navigator set is left out, and so is the navigator installed with false.
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Clicking the row launches that navigator's package.
        assertEquals("com.waze", shadowOf(select).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the picture files as the device does
    public void backgroundCatalogCopiesThePickSavesItAndShowsTheBanner() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> main = StartApp.launch();
        MainActivity activity = main.get();
        activity.findViewById(R.id.llBackgroundCatalog).performClick();
        CustomThemeActivity catalog = Robolectric.buildActivity(CustomThemeActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView grid = catalog.findViewById(R.id.rvCustomThemes);
        // The grid fills asynchronously, so the app runs until all three themes are there; they
        // are shown three to a row.
        until(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // A log line under the AdView tag marks that the banner was shown.
        until(() -> !ShadowLog.getLogsForTag("AdView").isEmpty());

        layout(grid);
        android.widget.ImageView[] pictures = new android.widget.ImageView[3];
        for (int i = 0; i < 3; i++) pictures[i] = ((CustomThemeViewHolder) grid.findViewHolderForAdapterPosition(i)).img;
        // The pictures load asynchronously; once all three have drawables, the grid is laid out
        // again before the row is clicked.
        until(() -> java.util.Arrays.stream(pictures).allMatch(picture -> picture.getDrawable() != null));
        layout(grid);
        View sea = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Море", ((TextView) sea.findViewById(R.id.tvThemeName)).getText().toString());
        sea.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming copies the picture into the backgrounds folder, saves its file name under the
        // back setting and finishes the catalog with RESULT_OK.
        until(catalog::isFinishing);

        assertTrue(new File(Utils.getBackgroundsFolder() + "sea.png").isFile());
        assertEquals("sea.png", SQLHelper.getInstance(catalog).getSetting("back"));
        assertEquals(Activity.RESULT_OK, shadowOf(catalog).getResultCode());
        // Back on the main screen, the copied picture is its background.
        main.pause().resume();
        // Pausing and resuming makes MainActivity load the saved background into imgBackground.
        android.graphics.drawable.Drawable background = ((android.widget.ImageView) activity.findViewById(R.id.imgBackground)).getDrawable();
        assertEquals(0xFF1565C0, ((android.graphics.drawable.BitmapDrawable) background).getBitmap().getPixel(0, 0)); // sea.png's blue
    }

    @Test
    public void catalogBannerOnlyWithoutTheNoAdsPurchaseAndNotAfterAFailedQuery() throws Exception {
        StartApp.prepareHost();
        CustomThemeActivity catalog = Robolectric.buildActivity(CustomThemeActivity.class).setup().get();
        // With no purchase information yet, the banner is shown once at start.
        until(() -> !ShadowLog.getLogsForTag("AdView").isEmpty());
        // The log is cleared so that only banners shown after the query results count.
        ShadowLog.clear();

        Inventory owned = new Inventory();
        // An inventory holding the no-ads product is built through the private addPurchase method.
        ReflectionHelpers.callInstanceMethod(owned, "addPurchase", ReflectionHelpers.ClassParameter.from(
                Purchase.class, new Purchase("{\"productId\":\"disable_ad_112211\"}")));
        // A success result that includes the purchase must not show the banner, and a failed
        // result with a null inventory must neither show it nor throw.
        catalog.mQueryFinishedListener.onQueryInventoryFinished(new IabResult(0, "owned"), owned);
        catalog.mQueryFinishedListener.onQueryInventoryFinished(new IabResult(6, "failed"), null);
        assertTrue(ShadowLog.getLogsForTag("AdView").isEmpty());
    }
}

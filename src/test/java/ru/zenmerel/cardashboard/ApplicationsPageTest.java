/*
 * Robolectric tests for the applications page of MainActivity's pager. Each test starts from a
 * fresh process, installs apps or trims the saved app rows, opens page 2 and then works its
 * twelve-slot grid by click, long click and the app picker. The outcome is read back from
 * SQLHelper and from the activities MainActivity started.
 */
package ru.zenmerel.cardashboard;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.zenmerel.cardashboard.data.SQLHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenmerel.cardashboard.MainActivityTest.idle;
import static ru.zenmerel.cardashboard.MainActivityTest.res;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsPageTest {

    @Before
    public void freshProcess() {
        // Runs before every test, so each one starts from StartApp.freshProcess and not from slots
        // saved by the previous test.
        StartApp.freshProcess();
    }

    /** Picks the app for the slot through the picker the tap or long-press opened. */
    static void pickFor(MainActivity activity, String packageName) {
        // The slot's tap or long press must already have started the picker for result. Its intent
        // is replayed into a built AppsListActivity, and that screen's result code and intent are
        // fed back to MainActivity as if it had returned.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        AppsListActivity list = Robolectric.buildActivity(AppsListActivity.class, picker.intent).setup().get();
        ScreensTest.pick(list, packageName);
        shadowOf(activity).receiveResult(picker.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void twelveSlotsTakeAnAppByTapOrLongPressAndLaunchIt() throws Exception {
        StartApp.installApp("com.example.radio", true);
        StartApp.installApp("com.example.camera", true);
        MainActivity activity = StartApp.launch().get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        // idle runs the pending work so the applications page's views exist before they are
        // searched.
        idle();
        TableLayout table = (TableLayout) ((ViewGroup) activity.applicationsFragment.getView().findViewById(R.id.rootView)).getChildAt(0);
        // Three rows of four buttons make the twelve slots, numbered row by row from 0, so row 1,
        // column 1 is 1*4+1 = 5.
        assertEquals(3, table.getChildCount());
        assertEquals(4, ((TableRow) table.getChildAt(0)).getChildCount());
        // Row 1, column 1: slot 5.
        ImageButton slot = (ImageButton) ((TableRow) table.getChildAt(1)).getChildAt(1);
        assertEquals(R.drawable.ic_content_add_box, res(slot.getDrawable()));

        slot.performClick();
        pickFor(activity, "com.example.radio");
        assertEquals("com.example.radio", SQLHelper.getInstance(activity).loadApps().get(5).getPackageName());
        assertNotEquals(R.drawable.ic_content_add_box, res(slot.getDrawable()));
        slot.performClick();
        assertEquals("com.example.radio", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        slot.performLongClick();
        pickFor(activity, "com.example.camera");
        assertEquals("com.example.camera", SQLHelper.getInstance(activity).loadApps().get(5).getPackageName());
        // The long press replaced slot 5 in place, and slot 4 keeps its empty package name.
        assertEquals("", SQLHelper.getInstance(activity).loadApps().get(4).getPackageName());
    }

    /** With fewer than twelve apps saved, a tap on a slot past the list does nothing. */
    @Test
    public void tapPastAShortListDoesNothing() throws Exception {
        // Deleting the rows with id above 7 leaves fewer than twelve apps saved, so row 2, column
        // 3, which is 2*4+3 = slot 11, lies past the list.
        SQLHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("apps", "id > ?", new String[]{"7"});
        MainActivity activity = StartApp.launch().get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        idle();
        TableLayout table = (TableLayout) ((ViewGroup) activity.applicationsFragment.getView().findViewById(R.id.rootView)).getChildAt(0);
        ((TableRow) table.getChildAt(2)).getChildAt(3).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}

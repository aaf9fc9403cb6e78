package ru.zenmerel.cardashboard;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenmerel.cardashboard.fragments.ApplicationsFragment;
import ru.zenmerel.cardashboard.fragments.ODBFragment;
import ru.zenmerel.cardashboard.fragments.StartFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsThreePagesInOrder() throws Exception {
        MainActivity activity = StartApp.launch().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);

        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0) instanceof StartFragment);
        assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof ODBFragment);
        assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(2) instanceof ApplicationsFragment);
        assertEquals("45%", ((TextView) activity.findViewById(R.id.tvBatteryLevel)).getText().toString());
    }
}

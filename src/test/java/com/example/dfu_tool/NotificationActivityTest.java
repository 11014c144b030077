/*
 * Builds NotificationActivity through its setup lifecycle and checks that it stays open, that its
 * manifest entry resolves to AppCompat's light theme with dark action bar, and that its support
 * action bar is showing.
 */
package com.example.dfu_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    @Test
    public void opensWithTheAppsThemeAndActionBar() {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar, activity.getPackageManager()
                .resolveActivity(activity.getIntent(), 0).activityInfo.getThemeResource());
        assertEquals(true, activity.getSupportActionBar().isShowing());
    }
}

/*
 * Starts MainActivity through create, start and resume, and checks that its decor view is
 * attached, showing the activity came up without throwing.
 */
package com.dravivel.roastTrace;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void appStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getWindow().getDecorView().isAttachedToWindow());
    }
}

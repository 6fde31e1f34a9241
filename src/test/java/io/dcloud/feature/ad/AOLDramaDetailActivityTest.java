/*
 * Tests AOLDramaDetailActivity under Robolectric. When opened through the host's openDrama, it
 * shows the page's fragment on a black container. It finishes at once without a session or without
 * fragment content. After a back press or finish, launching again with the same intent finishes
 * immediately.
 */
package io.dcloud.feature.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import io.dcloud.feature.uniapp.HostTest;
import io.dcloud.sdk.core.v3.drama.DCDramaPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AOLDramaDetailActivityTest extends HostTest {
    /**
     * setup runs the activity through create, start and resume, then reports whether it is already
     * finishing.
     */
    private static boolean finishes(Intent intent) {
        return Robolectric.buildActivity(AOLDramaDetailActivity.class, intent).setup().get().isFinishing();
    }

    /**
     * open starts the activity from the host page, and the intent it started is captured for later
     * launches.
     */
    private Intent opened(DCDramaPage page) {
        AOLDramaDetailActivity.open(host.page, page);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsThePageFragment() throws Exception {
        Activity screen = (Activity) call("host", "openDrama", "[\"Drama\"]");
        ViewGroup container = screen.findViewById(230755586);
        assertEquals(Color.BLACK, ((ColorDrawable) container.getBackground()).getColor());
        TextView shown = (TextView) container.getChildAt(0);
        // The page fragment is the container's first child, and it shows the page's text.
        assertEquals("Drama", shown.getText().toString());
    }

    @Test
    public void finishesWithoutASessionOrAFragment() {
        // The first intent carries no session, and the second opens a page with null content.
        assertTrue(finishes(new Intent(host.page, AOLDramaDetailActivity.class)));
        assertTrue(finishes(opened(new DCDramaPage(null))));
    }

    @Test
    public void backAndFinishDropTheSession() {
        Intent back = opened(new DCDramaPage("Drama"));
        ActivityController<AOLDramaDetailActivity> first = Robolectric.buildActivity(AOLDramaDetailActivity.class, back).setup();
        assertFalse(first.get().isFinishing());
        first.get().onBackPressed();
        // Relaunching with the same intent finishes because the back press dropped its session.
        assertTrue(finishes(back));

        Intent finished = opened(new DCDramaPage("Drama"));
        ActivityController<AOLDramaDetailActivity> second = Robolectric.buildActivity(AOLDramaDetailActivity.class, finished).setup();
        second.get().finish();
        second.pause().stop().destroy();
        // The same holds after an explicit finish and a full teardown.
        assertTrue(finishes(finished));
    }
}

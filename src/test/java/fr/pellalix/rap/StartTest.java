package fr.pellalix.rap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void starts() {
        Host host = new Host();
        Audio122754 activity = host.start();
        assertSame(host.audio, activity.audioService);
        assertSame(host.cache, activity.audioCacheService);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.indicator_shuffle)).getDrawable());
        System.out.println("NAV " + activity.getSupportActionBar().getNavigationMode() + " items " + activity.getSupportActionBar().getNavigationItemCount());
        android.content.Intent i;
        while ((i = shadowOf(host.app).getNextStartedService()) != null) System.out.println("started: " + i + " " + i.getExtras());
        host.controller.pause().stop().destroy();
    }
}

/*
 * Robolectric tests that drive the main activity through a Host, whose start() returns the
 * activity with its audio and cache services bound. They check the initial controls and action
 * bar, then the options menu with its About dialog and its toast, and finally that stopping
 * unbinds the services, unregisters the activity's receivers and starts a playlist save, while
 * restarting undoes that.
 */
package fr.pellalix.rap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A fresh Host is made for each test, since JUnit creates a new AppTest instance for every
     * test method.
     */
    private final Host host = new Host();

    @Test
    public void startsWithItsServicesBoundAndItsControlsShown() {
        Audio122754 activity = host.start();
        // Binding must already be complete when start returns: the fields must hold the very
        // service objects the host supplies.
        assertSame(host.audio, activity.audioService);
        assertSame(host.cache, activity.audioCacheService);
        assertNotNull(activity.findViewById(R.id.track_title));
        // With nothing playing, the seek bar is disabled, play is shown and pause is gone.
        assertFalse(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.indicator_shuffle)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable());
        // The frosting background must be a ColorDrawable of exactly this color.
        assertEquals(0x7f333333, ((ColorDrawable) activity.findViewById(R.id.background_frosting).getBackground()).getColor());
        ActionBar bar = activity.getSupportActionBar();
        // List navigation with exactly one entry, selected at index 0.
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertEquals(1, bar.getNavigationItemCount());
    }

    @Test
    public void optionsMenuHoldsItsItemsAndAboutShowsTheApp() {
        Audio122754 activity = host.start();
        // A real MenuBuilder is used so that onPrepareOptionsMenu can set the checked state of
        // items.
        MenuBuilder menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onPrepareOptionsMenu(menu);
        for (int id : new int[] {R.id.share, R.id.goto_current_track, R.id.stop, R.id.about, R.id.refresh}) {
            assertNotNull(menu.findItem(id));
        }
        // Shuffle and repeat both default to their off items.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);

        // Selecting About must be consumed and show a dialog, which is read back as the latest
        // dialog.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.about)));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("About Rap", shadowOf(about).getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Studio", text(about, R.id.app_developer));
        assertEquals("Build 4.6.2/336", text(about, R.id.build_version));
        assertEquals("Copyright 2016", text(about, R.id.copyright));

        // With no current track, going to it only shows a toast with the no_current_track text.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private static String text(final AlertDialog dialog, final int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Counts only receivers of the three activity receiver classes, so other receivers registered
     * on the application do not affect the result.
     */
    private long activityReceivers() {
        return shadowOf(host.app).getRegisteredReceivers().stream()
                .filter(wrapper -> Arrays.asList(AudioServiceReceiver.class, PlaylistManagerReceiver.class, SetRingtoneReceiver.class)
                        .contains(wrapper.getBroadcastReceiver().getClass()))
                .count();
    }

    @Test
    public void stopsAndComesBack() {
        Audio122754 activity = host.start();
        host.controller.pause().stop();
        // Idling the main looper runs the work that stopping posted before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.audioCacheService);
        assertFalse(activity.isBound);
        // At least two connections are unbound, one per bound service; more are allowed.
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().size() >= 2);
        assertEquals(0, activityReceivers());
        // Started services are consumed in order, skipping until one carries the playlist save
        // action; null means the queue ran out.
        Intent save = shadowOf(host.app).getNextStartedService();
        while (save != null && !Audio122754_PlaylistManager.ACTION_SAVE.equals(save.getAction())) {
            save = shadowOf(host.app).getNextStartedService();
        }
        assertNotNull(save);

        host.controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(host.audio, activity.audioService);
        assertSame(host.cache, activity.audioCacheService);
        // All three activity receivers are registered again after the restart.
        assertEquals(3, activityReceivers());
        host.controller.pause().stop().destroy();
        // Destroying the activity must clear its audio service reference.
        assertNull(activity.audioService);
    }
}

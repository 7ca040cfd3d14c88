/*
 * Gives each test one application holding an already created AudioService and AudioCacheService,
 * and registers each service's own binder so that binding with the matching intent hands that
 * binder back at once. start() then builds the playlist activity through create, start and resume.
 * The controller is kept so tests can later pause, stop, restart or destroy the activity.
 */
package fr.pellalix.rap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app the way Android would: its services created and bound through their own binders,
 * then the playlist screen created, started and resumed.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.setupService(AudioService.class);
    final AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
    ActivityController<Audio122754> controller;
    Audio122754 activity;

    Host() {
        bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class), audio.onBind(null));
        bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
    }

    private void bind(final Intent intent, final android.os.IBinder binder) {
        // Robolectric hands this binder to any bindService call whose intent matches this one,
        // without calling onBind again at bind time.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    Audio122754 start() {
        controller = Robolectric.buildActivity(Audio122754.class).setup();
        activity = controller.get();
        return activity;
    }
}

package com.allefen.jassmanak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Under Robolectric, started services do not run by themselves: this runs them as the system
 * would. One AudioCacheService and one AudioService are created and handed to the binds; every intent the app
 * starts goes to onHandleIntent (an IntentService, e.g. a playlist manager) or to onStartCommand.
 * Robolectric lists bound intents among the started ones: those of the plain services (action
 * START, or none as AudioService binds AudioCacheService) are binds and are left out.
 */
final class ServiceDriver {
    private final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> cache;
    final ServiceController<AudioService> audio;
    private int startId;

    ServiceDriver() {
        AudioCacheService.putCache("audio_cache.dat", null); // static: an earlier test's map may be left
        // The screens and AudioService bind the one cache service, as on a device.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The bind hands out this instance's binder, so every binder of the cache service shares
        // one service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        audio = Robolectric.buildService(AudioService.class).create();
        // Binds of AudioService carry the START action; this intent has to match them.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.allefen.jassmanak.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    /** LocalBroadcastManager and the cache registry outlive a test: the services let go of them. */
    void close() {
        audio.destroy();
        cache.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /**
     * Runs the started intents, and those they lead to, until none is left; returns their actions
     * (the part after the last dot).
     */
    @SuppressWarnings("unchecked")
    List<String> run() throws ClassNotFoundException {
        final List<String> actions = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        // New starts made while an intent is handled join the same queue and are run in this loop
        // too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            final String action = intent.getAction();
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            final boolean intentService = IntentService.class.isAssignableFrom(type);
            // For a plain service, an intent with no action or with START is a bind and is not
            // run.
            if (!intentService && (action == null || action.endsWith(".action.START"))) {
                continue;
            }
            // A null action stays null in the list. Launch keeps looping while the list is
            // non-empty.
            actions.add(action == null ? null : action.substring(action.lastIndexOf('.') + 1));
            if (type == AudioService.class) {
                // The one AudioService gets every start, with a rising startId as the system would
                // give.
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (intentService) {
                // Each intent gets a fresh IntentService, which handles it once and is destroyed.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
            }
            // Delivers what the handler posted before the next start is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }
}

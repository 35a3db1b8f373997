/*
 * Runs SetRingtoneService once per test on a given audio item, then reads back the default URI the
 * ringtone manager reports for the chosen type and the local broadcasts the service sent. The
 * tracks come from the shared test HTTP server, so a served file gives the success case and an
 * unserved path the error case.
 */
package com.allefen.jassmanak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Shared by the extra keys and the broadcast actions the test sends and listens for.
     */
    private static final String PREFIX = "com.allefen.jassmanak.SetRingtoneService.";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    private Uri run(AudioItem item, String folder, int type) {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is registered on each call; each test calls run only once.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(ctx, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Handles the intent on the test thread, so the service's work is done when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Delivers the broadcasts queued on the paused main looper before the URI is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no default has been set for this type.
        return RingtoneManager.getActualDefaultRingtoneUri(ctx, type);
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void remoteTrackBecomesTheRingtone() throws Exception {
        TestHttpServer.start();
        AudioItem item = new AudioItem(AudioItem.SourceType.FILE, TestHttpServer.BASE + "track.mp3", "Track", null);
        Uri ringtone = run(item, null, RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
        // The ringtone must match the served file byte for byte, read from the same stubs/media
        // directory the server serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/track.mp3")), read(ringtone));
    }

    @Test
    public void unreadableTrackGivesErrorAndSetsNothing() throws Exception {
        TestHttpServer.start();
        AudioItem item = new AudioItem(AudioItem.SourceType.FILE, TestHttpServer.BASE + "missing.mp3", "Gone", null);
        // The server answers 404 for missing.mp3, and the notification type is checked to have no
        // default set.
        assertNull(run(item, "", RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
    }
}

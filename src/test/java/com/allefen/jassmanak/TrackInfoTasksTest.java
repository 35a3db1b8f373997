/*
 * Checks the failure paths of the two background fetch tasks and the sizing of
 * AspectRatioImageView. Each task is run with execute and awaited through finish, and its listener
 * records calls in order into calls, keeping the last result in info or tags. The measuring helper
 * gives the view a 200x100 drawable, so each expected size follows a 2:1 ratio.
 */
package com.allefen.jassmanak;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.view.View.MeasureSpec;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Records each listener call in order, so a test can check both which callbacks ran and their
     * sequence.
     */
    private final List<String> calls = new ArrayList<>();
    private ShoutcastInfo info;
    private TrackInfo tags;

    private final HtmlFetchTask.TrackListener htmlListener = new HtmlFetchTask.TrackListener() {
        @Override
        public void onInfoFetched(ShoutcastInfo i) {
            calls.add("info");
            info = i;
        }

        @Override
        public void onFetchFailed(String url, int code) {
            calls.add("failed " + url + " " + code);
        }
    };

    private final InfoCallback tagListener = new InfoCallback() {
        @Override
        public void onTrackInfoLoaded(TrackInfo t) {
            calls.add("tags");
            tags = t;
        }
    };

    /** Waits for doInBackground, then runs onPostExecute on the (paused) main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void unreachableStatusPageFailsThenStillEndsWithEmptyInfo() throws Exception {
        int port;
        // Binding port 0 and closing the socket again yields a local port with nothing listening
        // on it, so the task's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/stream.mp3";
        finish(new HtmlFetchTask(htmlListener).execute(url));
        // -2: a network failure the screens do not remember as a bad page (they keep -1 and -3)
        assertEquals(Arrays.asList("failed " + url + " -2", "info"), calls);
        // On failure the listener receives the shared empty instance itself.
        assertSame(ShoutcastInfo.empty(), info);
    }

    @Test
    public void unreadableSourceStillReachesTheCallbackWithNoTags() throws Exception {
        String url = TestHttpServer.BASE + "track.mp3";
        // Makes Robolectric's metadata retriever throw for this URL, as it would for a source it
        // cannot read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        finish(new MetadataFetchTask(tagListener).execute(url));
        assertEquals(Arrays.asList("tags"), calls);
        // The callback runs with null tags instead of not running at all.
        assertNull(tags);
    }

    /** Measures a view with the given fit flags holding a 200x100 drawable. */
    private static String measure(String flags, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.flags, flags).build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatio() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Width fixed at 300 gives a height of 300 * 100 / 200 = 150.
        assertEquals("300x150", measure("width", MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), unspecified));
        // Height fixed at 60 gives a width of 60 * 200 / 100 = 120.
        assertEquals("120x60", measure("height", unspecified, MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY)));
        int atMost400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST);
        // With both flags and a 400 limit on each side, the width takes 400 and the height 200,
        // which stays within its limit.
        assertEquals("400x200", measure("width|height", atMost400, atMost400));
        // in a vertical scroll: the unspecified height sets no limit
        assertEquals("400x200", measure("width|height", atMost400, unspecified));
    }
}

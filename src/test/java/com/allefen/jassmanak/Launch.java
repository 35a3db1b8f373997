/*
 * Opens one screen activity as a launcher tap would, waits for the services it starts, lays out
 * its list and prints the title and each row, plus the player's texts and visible controls when
 * the screen has a seek bar.
 */
package com.allefen.jassmanak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): `mvn -B test -Dtest=Launch -Dscreen=Audio426932` opens the screen as
 * the launcher does, lets its list load and prints what it shows. Not part of the default run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void open() throws Exception {
        // A server already on the port is reused, so this can run next to one that is running.
        try {
            TestHttpServer.start();
        } catch (java.net.BindException e) {
            System.out.println("(port " + TestHttpServer.PORT + " is served already: using that server)");
        }
        // The screen is an activity class name inside the package; without the property it opens
        // Audio426932.
        final String screen = System.getProperty("screen", "Audio426932");
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.allefen.jassmanak." + screen);
        final ServiceDriver services = new ServiceDriver();
        final Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        // Polls up to 50 times at 20 ms, about one second, stopping once services.run() returns an
        // empty result.
        for (int i = 0; i < 50 && !services.run().isEmpty(); i++) {
            Thread.sleep(20);
        }
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out at 1080 by 4000 pixels makes the RecyclerView create rows to
        // print; only rows that fit that height appear.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            System.out.println((i + 1) + ". " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Without a seek bar the print ends after the list.
        if (seekBar == null) {
            return;
        }
        System.out.println("[" + text(activity.getWindow().getDecorView(), R.id.track_title) + "] "
                + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(activity.getWindow().getDecorView(), R.id.time_total)
                + "  seek " + seekBar.getProgress() + "/" + seekBar.getMax()
                + "  " + (visible(activity, R.id.play) ? "[play]" : "") + (visible(activity, R.id.pause) ? "[pause]" : "")
                + (visible(activity, R.id.prev) ? " [prev]" : "") + (visible(activity, R.id.next) ? " [next]" : "")
                + (visible(activity, R.id.stop) ? " [stop]" : "") + (visible(activity, R.id.indicator_shuffle) ? " [shuffle]" : "")
                + (visible(activity, R.id.indicator_repeat) ? " [repeat]" : ""));
    }

    /**
     * An empty string for a missing view, so screens lacking an element still print their line.
     */
    private static String text(View root, int id) {
        final TextView view = root.findViewById(id);
        return view == null ? "" : String.valueOf(view.getText());
    }

    /**
     * Only VISIBLE counts: INVISIBLE and GONE views both print nothing.
     */
    private static boolean visible(Activity activity, int id) {
        final View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}

package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, which stands in for the Android device: launches each of the
 * three Audioplayer activities as the launcher would and prints what its screen shows.
 * Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launchEachActivity() {
        AndroidHost host = new AndroidHost();
        for (Class<? extends Activity> type : java.util.Arrays.asList(Audioplayer_1594728275_dfc0d567c6.class,
                Audioplayer_1615906523_c9d3ec9cd9.class, Audioplayer_1594728275_f321053a89.class)) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            RecyclerView tracks = activity.findViewById(R.id.track_list);
            host.runUntil("the track list", () -> tracks.getChildCount() > 0);
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            for (int i = 0; i < tracks.getChildCount(); i++) {
                System.out.println("   " + ((TextView) tracks.getChildAt(i)).getText());
            }
        }
    }
}

/*
 * Hosts a PreferenceFragmentCompat that loads R.xml.example_preferences inside a plain
 * AppCompatActivity, then checks the title view of the first list row. The fragment goes into a
 * FrameLayout given android.R.id.custom as its id and is committed with commitNow. The main looper
 * is then idled so the list binds its rows before the view holder at position 0 is read.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    /**
     * Public, static and without constructor arguments, as the fragment manager needs to be able
     * to create the fragment itself.
     */
    public static class Settings extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.example_preferences, rootKey);
        }
    }

    @Test
    public void longTitleIsNotHeldToOneLine() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setId(android.R.id.custom);
        activity.setContentView(root);
        Settings settings = new Settings();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.custom, settings).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceViewHolder holder = (PreferenceViewHolder) settings.getListView().findViewHolderForAdapterPosition(0);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // The title read above belongs to row 0; this line only confirms that the preference keyed
        // "long_title" is the custom type.
        assertTrue(settings.findPreference("long_title") instanceof CustomCheckboxPreference);
        assertTrue(title.getMaxLines() > 1);
    }
}

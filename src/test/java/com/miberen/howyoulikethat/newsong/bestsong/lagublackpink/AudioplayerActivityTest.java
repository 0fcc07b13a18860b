/*
 * Runs the same activity checks against three TrackListActivity subclasses, each given by a row of
 * the parameter table. A row also gives a flag for which detail fields the class shows, a static
 * setter that clears its playlist manager's playlist, and a reader for the error the activity
 * records. Each test first clears that playlist. It then builds the activity through Robolectric's
 * full lifecycle and waits through AndroidHost until the track list has rows. Tests go on to click
 * rows, wait for managed dialogs and read the detail views, or they check the saved playlist file,
 * the latest toast and the grid's span count.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job of the three Audioplayer activities, launched as Android launches them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Each row feeds one constructor call: the activity class, whether it shows genre and
     * description, the setter used to clear its manager's playlist, and a getter for its
     * trackInfoError field. The "{0}" pattern names each run after the class.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> activities() {
        return Arrays.asList(new Object[][] {
            { Audioplayer_1594728275_dfc0d567c6.class, false,
                (Consumer<Playlist>) Audioplayer_1594728275_dfc0d567c6_PlaylistManager::setLoadedPlaylist,
                (Function<TrackListActivity, String>) a -> ((Audioplayer_1594728275_dfc0d567c6) a).trackInfoError },
            { Audioplayer_1615906523_c9d3ec9cd9.class, true,
                (Consumer<Playlist>) Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager::setCurrentPlaylist,
                (Function<TrackListActivity, String>) a -> ((Audioplayer_1615906523_c9d3ec9cd9) a).trackInfoError },
            { Audioplayer_1594728275_f321053a89.class, false,
                (Consumer<Playlist>) Audioplayer_1594728275_f321053a89_PlaylistManager::setCurrentPlaylist,
                (Function<TrackListActivity, String>) a -> ((Audioplayer_1594728275_f321053a89) a).trackInfoError },
        });
    }

    /**
     * The activity class that launch builds through Robolectric.
     */
    private final Class<? extends TrackListActivity> type;
    /**
     * c9d3 shows the genre in place of the year and the description in place of the path.
     */
    private final boolean showsGenreAndDescription;
    /**
     * The setters are static methods taken as method references, so the playlist they set outlives
     * a single test and must be cleared before each one.
     */
    private final Consumer<Playlist> setPlaylist;
    /**
     * Reads the path the activity stored when a track's file could not be read.
     */
    private final Function<TrackListActivity, String> recordedError;
    /**
     * Runs pending work until a condition holds or reports the named thing it waited for; launch,
     * waitForDetails and the tests all share it.
     */
    private final AndroidHost host = new AndroidHost();

    public AudioplayerActivityTest(Class<? extends TrackListActivity> type, boolean showsGenreAndDescription,
            Consumer<Playlist> setPlaylist, Function<TrackListActivity, String> recordedError) {
        this.type = type;
        this.showsGenreAndDescription = showsGenreAndDescription;
        this.setPlaylist = setPlaylist;
        this.recordedError = recordedError;
    }

    @Before
    public void forgetLastPlaylist() {
        // Without this, a playlist loaded in an earlier run would still be set, and the start
        // tests could show it instead of the saved file or the sample.
        setPlaylist.accept(null);
    }

    private TrackListActivity launch() {
        // setup() carries the activity through create, start and resume, but the rows arrive
        // later, so launch returns only once the RecyclerView has at least one child.
        TrackListActivity activity = Robolectric.buildActivity(type).setup().get();
        host.runUntil("the track list", () -> trackList(activity).getChildCount() > 0);
        return activity;
    }

    private static RecyclerView trackList(TrackListActivity activity) {
        return activity.findViewById(R.id.track_list);
    }

    /**
     * Only children the RecyclerView has laid out are read, each cast to TextView, so rows must be
     * plain TextViews.
     */
    private static List<String> shownTitles(TrackListActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < trackList(activity).getChildCount(); i++) {
            titles.add(((TextView) trackList(activity).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void startExpandsAndSavesTheSamplePlaylistWhenNoneIsSaved() {
        TrackListActivity activity = launch();

        assertEquals("Sample tracks", activity.getTitle().toString());
        assertEquals(Arrays.asList("First track", "Second track", "Third track"), shownTitles(activity));
        host.runUntil("the saved playlist", () -> activity.getFileStreamPath(TrackListActivity.PLAYLIST_FILENAME).exists());
    }

    @Test
    public void startShowsThePlaylistSavedEarlier() throws IOException {
        // A playlist written beforehand through PlaylistLoader replaces the sample: its title
        // becomes the activity title and its single track is the only row.
        Playlist saved = new Playlist("saved", "Saved earlier");
        saved.tracks.add(new AudioItem("other.mp3", "Another track", "", "mp3"));
        new Playlist.PlaylistLoader(saved).write(RuntimeEnvironment.getApplication(), TrackListActivity.PLAYLIST_FILENAME);

        TrackListActivity activity = launch();

        assertEquals("Saved earlier", activity.getTitle().toString());
        assertEquals(Arrays.asList("Another track"), shownTitles(activity));
    }

    /**
     * Creates the audio file of a sample track; the shadow retriever answers for it as a decoder would.
     */
    private static String sampleTrackFile(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // createNewFile returns false when the file already exists, so a name used twice in one
        // test fails here. The file stays empty, and its tags come only from
        // ShadowMediaMetadataRetriever.
        assertTrue(file.createNewFile());
        return file.getPath();
    }

    private TextView detail(TrackListActivity activity, int id) {
        // Detail views live in the activity's track details layout, not in the content view that
        // holds the list.
        return activity.getTrackDetailsLayout().findViewById(id);
    }

    private void choose(TrackListActivity activity, int position) {
        // The dialog checks run before any host step, so the ProgressDialog must be shown by the
        // click itself.
        trackList(activity).getChildAt(position).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private void waitForDetails(TrackListActivity activity) {
        // Waits for managed dialog 2 to be showing, then requires dialog 3 to be absent. That is
        // the same id the missing-file test finds dropped after its toast.
        host.runUntil("dialog 2", () -> shadowOf(activity).getDialogById(2) != null
                && shadowOf(activity).getDialogById(2).isShowing());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void choosingATrackShowsTheTagsOfItsFile() throws IOException {
        // The tags are registered under the DataSource of the created file's full path, so the
        // activity's lookup for the first track must use that same path to get them.
        String path = sampleTrackFile("track1.mp3");
        DataSource file = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        TrackListActivity activity = launch();

        choose(activity, 0);
        waitForDetails(activity);

        assertEquals("First track", detail(activity, R.id.detail_title).getText().toString());
        assertEquals("An artist", detail(activity, R.id.detail_artist).getText().toString());
        assertEquals("An album", detail(activity, R.id.detail_album).getText().toString());
        // For example, the c9d3 class puts "Pop" in the year view, and the other two classes put
        // "2020" there.
        assertEquals(showsGenreAndDescription ? "Pop" : "2020", detail(activity, R.id.detail_year).getText().toString());
        assertEquals(showsGenreAndDescription ? "The first sample track" : "track1.mp3",
                detail(activity, R.id.detail_path).getText().toString());
    }

    @Test
    public void aTrackWhoseTagsGiveNothingShowsTitleAndPathAlone() throws IOException {
        // Only track2 gets an exception, so decoding fails for it alone. Track3 is created with
        // nothing registered, so it decodes but yields no tags.
        String undecodable = sampleTrackFile("track2.mp3");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(undecodable), new IllegalArgumentException());
        sampleTrackFile("track3.mp3");
        TrackListActivity activity = launch();

        // The file cannot be decoded: the fallback runnable shows the details at once.
        choose(activity, 1);
        waitForDetails(activity);
        assertEquals("Second track", detail(activity, R.id.detail_title).getText().toString());
        assertEquals(showsGenreAndDescription ? "The second sample track" : "track2.mp3",
                detail(activity, R.id.detail_path).getText().toString());
        assertEquals("", detail(activity, R.id.detail_artist).getText().toString());
        assertEquals("", detail(activity, R.id.detail_year).getText().toString());

        // The file decodes without tags: the details callback gets none.
        shadowOf(activity).getDialogById(2).dismiss();
        choose(activity, 2);
        waitForDetails(activity);
        assertEquals("Third track", detail(activity, R.id.detail_title).getText().toString());
        assertEquals("", detail(activity, R.id.detail_album).getText().toString());
    }

    @Test
    public void aTrackWithoutItsFileClosesTheProgressWithAToast() {
        // No file is created for track1, so reading its details fails.
        TrackListActivity activity = launch();

        choose(activity, 0);
        // A single step is all the failure path is given before its results are checked.
        host.step();

        // Robolectric models removeDialog as dropping the managed dialog.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The recorded error is the full path under the files directory, not the bare file name
        // shown in the details.
        assertEquals(new File(activity.getFilesDir(), "track1.mp3").getPath(), recordedError.apply(activity));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeGridKeepsTheColumnsWhoseWidthIsNearestTheScreenShare() {
        // The qualifiers give a landscape screen 640dp wide and 360dp high.
        TrackListActivity activity = launch();
        RecyclerView list = trackList(activity);

        // The list spans the screen, so two columns each match half the screen width best.
        assertEquals(ScreenUtils.getScreenWidth(activity), list.getWidth());
        // The width check comes first so that the span count is judged against a list that fills
        // the screen.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}

/*
 * Tests four playlist manager services through one parameter table. Each row is a Manager record
 * of method references to that class's static action prefix, playlist getter and setter,
 * stored-status reader and load-intent factory, plus the Playlist fields its expand job copies.
 * setUp clears the manager's playlist and AudioService.playlist, then registers a local receiver
 * for five broadcast actions under the prefix, collecting them in arrival order. Tests start the
 * service with intents built from the prefix and the shared EXTRA keys, and next() runs the host
 * until a broadcast arrives and checks its action. Playlists are compared field by field through
 * reflection, with tracks flattened to strings.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import static com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.*;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.*;
import java.util.function.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The four versions of the PlaylistManager IntentService, each doing every job as Android starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * copied is varargs so each row can list its field names inline. toString supplies the simple
     * class name that the "{0}" pattern uses as the test label.
     */
    record Manager(Class<? extends Service> type, Supplier<String> prefix, Supplier<Playlist> get,
            Consumer<Playlist> set, Function<ContextWrapper, PlaylistStatus> status,
            BiFunction<Context, String, Intent> loadIntent, String... copied) {
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return List.of(new Object[][] {
            {new Manager(Audioplayer_1594728271_a8c1639aaa_PlaylistManager.class,
                Audioplayer_1594728271_a8c1639aaa_PlaylistManager::getActionPrefix,
                Audioplayer_1594728271_a8c1639aaa_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1594728271_a8c1639aaa_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1594728271_a8c1639aaa_PlaylistManager::getStoredStatus,
                Audioplayer_1594728271_a8c1639aaa_PlaylistManager::createLoadIntent,
                "description", "author", "dateCreated", "dateModified")},
            {new Manager(Audioplayer_1594728275_dfc0d567c6_PlaylistManager.class,
                Audioplayer_1594728275_dfc0d567c6_PlaylistManager::getActionPrefix,
                Audioplayer_1594728275_dfc0d567c6_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1594728275_dfc0d567c6_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1594728275_dfc0d567c6_PlaylistManager::readStatus,
                Audioplayer_1594728275_dfc0d567c6_PlaylistManager::createLoadIntent,
                "artist", "album", "artworkUrl", "genre")},
            {new Manager(Audioplayer_1594728275_f321053a89_PlaylistManager.class,
                Audioplayer_1594728275_f321053a89_PlaylistManager::getPrefix,
                Audioplayer_1594728275_f321053a89_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1594728275_f321053a89_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1594728275_f321053a89_PlaylistManager::getStatus,
                Audioplayer_1594728275_f321053a89_PlaylistManager::createLoadIntent,
                "maxDownloadAttempts", "maxPlaylistSize", "maxQueuedResources",
                "maxConsecutivePlayedTracksFromSameArtist")},
            {new Manager(Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager.class,
                Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager::getPrefix,
                Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager::getStatus,
                Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager::createLoadIntent,
                "description", "copyright", "author", "artwork")}});
    }

    /**
     * Extra keys are the same for all four services, while action and broadcast names take each
     * class's own prefix.
     */
    private static final String EXTRA = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.";
    /**
     * Every instance field name of Playlist, tracks included, so comparisons made with ALL cover
     * the whole playlist.
     */
    private static final List<String> ALL = Arrays.stream(Playlist.class.getDeclaredFields())
            .filter(f -> !Modifier.isStatic(f.getModifiers())).map(Field::getName).toList();

    private final Manager m;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Filled by the receiver registered in setUp and emptied from the front by next, so broadcasts
     * are checked in the order they were sent.
     */
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagerTest(Manager m) {
        this.m = m;
    }

    @Before
    public void setUp() {
        // Both playlists are static and survive between runs. Nulling them lets the null checks
        // and assertSame calls start from nothing.
        m.set.accept(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix.get() + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadBroadcastsAndHandsOnSavedPlaylist() throws Exception {
        // sample overwrites every String field, id included, so saved.id here is "id-p1", and that
        // is the id the broadcast must carry.
        Playlist saved = sample("p1");
        new Playlist.PlaylistLoader(saved).write(app, "saved");
        // The file was just written and may be at most 60000 ms old, so the load succeeds. The
        // loaded playlist must also be the very object handed to AudioService, and the stored
        // status must read FRESH.
        app.startService(intent("LOAD").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(saved.id, next("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(values(saved, ALL), values(m.get.get(), ALL));
        assertSame(m.get.get(), AudioService.playlist);
        assertEquals(FRESH, m.status.apply(app));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        // The file is written by hand with a time 60000 ms in the past, so it is already older
        // than the 1000 ms allowed below.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("old", Context.MODE_PRIVATE))) {
            out.writeLong(System.currentTimeMillis() - 60000); // the file format: time written, then playlist
            out.writeObject(sample("old"));
        }
        // 60000 ms old against a 1000 ms limit gives STALE in a PLAYLIST_NOT_LOADED broadcast, not
        // an ERROR.
        app.startService(intent("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L));
        assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        app.startService(m.loadIntent.apply(app, "missing"));
        assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // An empty file name is not treated as missing: it gives an ERROR broadcast with
        // ERROR_LOADING. None of the three loads sets either playlist.
        app.startService(m.loadIntent.apply(app, ""));
        assertEquals("ERROR_LOADING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(m.get.get());
        assertNull(AudioService.playlist);
    }

    @Test
    public void expandBuildsTracksFromArraysAndSavesThem() throws Exception {
        Playlist source = sample("src");
        m.set.accept(source);
        // With SAVE_AFTER_EXPANDING set, PLAYLIST_EXPANDED must arrive before PLAYLIST_SAVED,
        // because next always takes the oldest broadcast.
        app.startService(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded"));
        assertEquals(source.id, next("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded", next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        Playlist expanded = m.get.get();
        assertSame(expanded, AudioService.playlist);
        // Only this class's copied fields, plus id and title, must match the source. Its other
        // fields are not compared.
        List<String> copied = new ArrayList<>(List.of(m.copied));
        copied.addAll(List.of("id", "title"));
        assertEquals(values(source, copied), values(expanded, copied));
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.track_files), titles = res.getStringArray(R.array.track_titles),
                descriptions = res.getStringArray(R.array.track_descriptions), types = res.getStringArray(R.array.track_types);
        // Rebuilds the expected tracks index by index from the four resource arrays, in the same
        // path|title|description|type form that values produces. The loop runs over files.length,
        // so the other arrays must be at least that long.
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            tracks.add(files[i] + "|" + titles[i] + "|" + descriptions[i] + "|" + types[i]);
        }
        assertEquals(tracks, values(expanded, List.of("tracks")).get("tracks"));

        // Reading the saved file back confirms that expand wrote the whole expanded playlist, not
        // only the source.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "expanded");
        assertEquals(values(expanded, ALL), values(loader.read(app), ALL));
    }

    @Test
    public void saveWritesCurrentPlaylistThatLoadsBack() throws Exception {
        Playlist current = sample("mine");
        m.set.accept(current);
        app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", "mine"));
        assertEquals("mine", next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Clearing the playlist between save and load makes the final check compare what was read
        // from "mine", not the object set above.
        m.set.accept(null);
        app.startService(m.loadIntent.apply(app, "mine"));
        next("PLAYLIST_LOADED");
        assertEquals(values(current, ALL), values(m.get.get(), ALL));
    }

    @Test
    public void expandAndSaveFailWithoutCurrentPlaylist() {
        // setUp left no playlist, so each job fails with an ERROR broadcast carrying its own
        // status.
        app.startService(expandIntent());
        assertEquals("ERROR_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", "nothing"));
        assertEquals("ERROR_SAVING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsQueuedLoadAndExpand() throws Exception {
        new Playlist.PlaylistLoader(sample("p")).write(app, "saved");
        // The cancelled load leaves the playlist unset. The cancelled expand still reports the id
        // of the playlist it was given.
        assertEquals("CANCELLED_LOADING", cancelled(m.loadIntent.apply(app, "saved")).getStringExtra(EXTRA + "STATUS"));
        assertNull(m.get.get());

        Playlist source = sample("src");
        m.set.accept(source);
        Intent error = cancelled(expandIntent());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(source.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void statusHelpersAnswerFromStoredStatus() throws Exception {
        // With nothing stored yet, the reader answers UNKNOWN.
        assertEquals(UNKNOWN, m.status.apply(app));
        String prefix = m.prefix.get();
        // The preferences file is named after the prefix minus its last character, and the status
        // is stored under "STATUS". commit writes at once, so each read in the loop sees the value
        // just put.
        SharedPreferences prefs = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
        for (PlaylistStatus s : PlaylistStatus.values()) {
            prefs.edit().putString("STATUS", s.name()).commit();
            assertEquals(s, m.status.apply(app));
            // For example, EXPANDING makes all three helpers true, while SAVING makes only
            // isSavingOrExpanding true.
            assertEquals(s == LOADING || s == EXPANDING, is("isLoadingOrExpanding"));
            assertEquals(s == SAVING || s == EXPANDING, is("isSavingOrExpanding"));
            assertEquals(s == EXPANDING, is("isExpanding"));
        }
    }

    /** Queues the job on a paused worker, cancels it, then runs it; returns the first broadcast. */
    private Intent cancelled(Intent job) {
        // Pausing the worker looper keeps the job queued. A step after each startService lets that
        // intent reach the service before the next one is sent.
        Looper worker = AndroidHost.workerOf(host.service(m.type));
        shadowOf(worker).pause();
        app.startService(job);
        host.step();
        app.startService(intent("CANCEL"));
        host.step();
        // The queued job runs now, as if the CANCEL had come while it ran: Android would drop it
        // once the stopped service is destroyed.
        shadowOf(worker).idle();
        shadowOf(worker).unPause();
        Intent error = next("ERROR");
        // Any later broadcasts from the job are dropped, so the caller's next call starts from an
        // empty list.
        received.clear();
        return error;
    }

    /** The helpers with one name in all four versions. */
    private boolean is(String helper) throws ReflectiveOperationException {
        // The helpers are static, taking a ContextWrapper, so they are found by name and invoked
        // with a null receiver.
        return (boolean) m.type.getDeclaredMethod(helper, ContextWrapper.class).invoke(null, app);
    }

    private Intent intent(String action) {
        // The component class makes each intent explicit, so startService reaches this row's
        // manager; the action carries its prefix.
        return new Intent(m.prefix.get() + "action." + action, null, app, m.type);
    }

    private Intent expandIntent() {
        // These are the same four arrays the expand test reads to rebuild the expected tracks.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    /** Runs the app until a broadcast arrives and checks that it is the expected one. */
    private Intent next(String broadcast) {
        // Only the first broadcast to arrive is taken. An unexpected one fails the action check
        // instead of being skipped.
        host.runUntil(broadcast, () -> !received.isEmpty());
        Intent intent = received.remove(0);
        assertEquals(m.prefix.get() + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    /** A playlist with every field set: strings to name-id, numbers to the name's hash. */
    private static Playlist sample(String id) throws ReflectiveOperationException {
        Playlist p = new Playlist(id, id);
        // Fields are set without setAccessible, so this relies on Playlist's fields being
        // reachable from this package.
        for (Field f : Playlist.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            if (f.getType() == String.class) {
                // The constructor's id and title are overwritten too. For sample("p1"), the id
                // field becomes "id-p1" and the title becomes "title-p1".
                f.set(p, f.getName() + "-" + id);
            }
            else if (f.getType() == long.class) {
                // The int hash is widened before the multiplication by 1000L, so the product
                // cannot overflow int.
                f.setLong(p, f.getName().hashCode() * 1000L);
            }
            else if (f.getType() == int.class) {
                f.setInt(p, f.getName().hashCode());
            }
        }
        // Fields of other types keep what the constructor gave them, apart from the two fixed
        // tracks added here.
        p.tracks.add(new AudioItem("a.mp3", "A", "first", "mp3"));
        p.tracks.add(new AudioItem("b.ogg", "B", "second", "ogg"));
        return p;
    }

    /** The named fields of a playlist, its tracks as path|title|description|type. */
    private static Map<String, Object> values(Playlist p, List<String> names) throws ReflectiveOperationException {
        // TreeMap keys are sorted, so a failing assertEquals prints both maps in the same field
        // order.
        Map<String, Object> values = new TreeMap<>();
        for (String name : names) {
            Object value = Playlist.class.getDeclaredField(name).get(p);
            if (value instanceof List<?> tracks) {
                // Any List field is treated as a list of AudioItem; the cast fails on any other
                // element type.
                value = tracks.stream().map(t -> (AudioItem) t)
                        .map(t -> t.path + "|" + t.title + "|" + t.description + "|" + t.type).toList();
            }
            values.put(name, value);
        }
        return values;
    }
}

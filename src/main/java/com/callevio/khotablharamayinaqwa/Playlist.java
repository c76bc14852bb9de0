/*
 * Holds the tracks and the play state of one screen's playlist. currentIndex is a list index or
 * -1. In SHUFFLE the order array maps play positions to list indexes, so previous and advance work
 * on positions and then translate them. PlaylistBuilder turns the resource arrays, with remote
 * lists fetched, into a new Playlist through setItems, which resets the order. PlaylistStore
 * writes and reads the same fields as JSON, order and currentIndex included.
 */
package com.callevio.khotablharamayinaqwa;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, play order (shuffle) and repeat mode.
 * Built by {@link PlaylistBuilder} (which expands remote .pls/.m3u entries) and kept as JSON by
 * {@link PlaylistStore}. Stepping past either end with repeat OFF or ONE_TRACK leaves no current track (-1);
 * only the end of a track (COMPLETION) keeps the current one with repeat ONE_TRACK.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETION }

    /**
     * One generator shared by the shuffle of every playlist.
     */
    private static final Random random = new Random();

    public String id;
    public String folder;
    public String ownerClassName;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Not built, saved or loaded here; it starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order for SHUFFLE: position -> list index. */
    private int[] order = new int[0];
    /**
     * -1 means no current track; getItem and getCurrentItem then return null.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** True when an entry of the screen's arrays is a remote playlist to fetch. */
    public static boolean isExpandable(Context c, int trackTypesRes, int trackFilesRes) {
        Resources res = c.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        // Only rows present in both arrays are checked. A name that is not a TrackType makes
        // valueOf throw IllegalArgumentException.
        int n = Math.min(types.length, res.getStringArray(trackFilesRes).length);
        for (int i = 0; i < n; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.REMOTE_PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Hook called before playlists are compared; nothing to prepare. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        // Out of range, -1 included, gives null rather than an exception.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match by uri wins; a null item never matches and gives -1.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist (same id), whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** This instance, or a playlist with the same id, folder and tracks in the same order. */
    public boolean isIdentical(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) other;
        // Only id, folder and each track's uri, title, description and type are compared; modes,
        // play order and the current track are not.
        if (!isSameAs(p) || !TextUtils.equals(folder, p.folder) || p.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            AudioItem a = items.get(i), b = p.items.get(i);
            if (!a.matches(b) || !TextUtils.equals(a.title, b.title)
                    || !TextUtils.equals(a.description, b.description) || a.type != b.type) {
                return false;
            }
        }
        return true;
    }

    /** True for this very instance: its order is already the one to keep. */
    public boolean hasSameOrder(Playlist other) {
        return other == this;
    }

    /** New random play order, starting with the current track if there is one. */
    public void shuffle() {
        int n = items.size();
        order = new int[n];
        for (int i = 0; i < n; i++) {
            // Inside-out shuffle: each i goes to a random slot j in 0..i, and the former occupant
            // of j moves up to i.
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        for (int pos = 0; pos < n; pos++) {
            // Swaps the current track to position 0; with currentIndex -1 nothing matches and the
            // order stays as shuffled. Example: order {2,0,1} with current 1 becomes {1,0,2}.
            if (order[pos] == currentIndex) {
                order[pos] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    public void previous() {
        step(-1);
    }

    public void advance(AdvanceReason reason) {
        // Example: ONE_TRACK on track 3 makes COMPLETION stay on 3 while MANUAL steps on; with no
        // current track both step.
        if (reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.ONE_TRACK || !isValidIndex(currentIndex)) {
            step(1);
        }
    }

    private void step(int delta) {
        int n = items.size();
        boolean hasCurrent = isValidIndex(currentIndex);
        if (n == 0) {
            return;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // Without a current track, next starts at play position 0 and previous at the last
        // position, with no delta added.
        int pos = delta > 0 ? 0 : n - 1;
        if (hasCurrent) {
            pos = currentIndex;
            // In SHUFFLE the list index is turned into its play position; sequential play uses the
            // index itself.
            for (int p = 0; shuffled && p < n; p++) {
                if (order[p] == currentIndex) {
                    pos = p;
                }
            }
            pos += delta;
        }
        if (pos < 0 || pos >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return;
            }
            // Only -1 or n can reach this line, so it wraps to n-1 or 0. Example: n 3, sequential,
            // current 2, next gives 3 and then 0 with ALL_TRACKS.
            pos = (pos + n) % n;
        }
        // A play position becomes a list index through order only in SHUFFLE.
        currentIndex = shuffled ? order[pos] : pos;
    }

    private void setItems(List<AudioItem> list) {
        items = list;
        // The order is rebuilt as the identity for the new list, so an old order never points past
        // it; SHUFFLE then replaces it.
        order = new int[list.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Makes a playlist from the screen's arrays: taken as they are, except remote playlists,
     * which are fetched and replaced by the streams/files they list.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until addTracks starts, RUNNING while tracks are added, and DONE once build is
         * called, even when build returns null.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final String id;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that cancel() and the status checks see these values across threads while
         * addTracks runs.
         */
        private volatile int state = PENDING;
        private volatile boolean cancelled;
        private boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context c) {
            // With no id and no owner, build uses path as the id.
            this(null, null);
        }

        public PlaylistBuilder(String id, String ownerClassName) {
            this.id = id;
            this.ownerClassName = ownerClassName;
        }

        public PlaylistBuilder fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes,
                int trackTypesRes) {
            Resources res = c.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = RUNNING;
            // Indexes follow files, so titles, descriptions and trackTypes need at least as many
            // entries. The loop stops at the first failure or cancel and drops the remaining rows.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                if (type != AudioItem.TrackType.REMOTE_PLAYLIST) {
                    // Any other row is taken as it is; a remote playlist row may add any number of
                    // tracks, or none.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    addRemotePlaylist(files[i], titles[i], descriptions[i]);
                } catch (IOException e) {
                    // cancel() disconnects: a read in progress then fails in either way
                    if (!cancelled) {
                        e.printStackTrace();
                        failed = true;
                    }
                } catch (RuntimeException e) {
                    // Unchecked errors during the fetch also count as a failure, unless a cancel
                    // caused them.
                    if (!cancelled) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            }
            return this;
        }

        /** Fetches a .pls or .m3u list; entries with a known positive length are files, others streams. */
        private void addRemotePlaylist(String url, String title, String description) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published so that cancel() can disconnect it from another thread and break a
            // blocking read.
            connection = c;
            List<String> lines = new ArrayList<String>();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                // Lines are trimmed and kept until the body ends or a cancel comes.
                for (String line = in.readLine(); line != null && !cancelled; line = in.readLine()) {
                    lines.add(line.trim());
                }
            } finally {
                c.disconnect();
                // Cleared so that a later cancel() does not touch a finished connection.
                connection = null;
            }
            if (cancelled) {
                return;
            }
            boolean pls = false;
            Map<String, String> values = new HashMap<String, String>();
            for (String line : lines) {
                // The list is read as PLS when any line is "[playlist]", in any case; otherwise it
                // is read as M3U.
                pls |= "[playlist]".equalsIgnoreCase(line);
                int eq = line.indexOf('=');
                if (eq > 0) {
                    // Keys are lowercased, so "File1" and "file1" are one key, and a later line
                    // replaces an earlier value.
                    values.put(line.substring(0, eq).trim().toLowerCase(Locale.US), line.substring(eq + 1).trim());
                }
            }
            if (pls) {
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase(Locale.US) : "";
                    if (key.startsWith("file")) {
                        addEntry(values.get(key), values.get("length" + key.substring(4)), title, description);
                    }
                }
            } else {
                String length = null;
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:245,Name" gives "245" and "#EXTINF:-1,Radio" gives "-1";
                        // without a comma the rest of the line is taken.
                        length = line.substring(8, comma > 0 ? comma : line.length()).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        addEntry(line, length, title, description);
                        length = null;
                    }
                }
            }
        }

        private void addEntry(String uri, String length, String title, String description) {
            // A missing, empty, negative or "0" length means a live stream, and any other length a
            // remote file. Every entry shares the title and description of its playlist row.
            boolean file = length != null && length.length() > 0 && !length.startsWith("-") && !"0".equals(length);
            items.add(new AudioItem(uri, title, description,
                    file ? AudioItem.TrackType.REMOTE_FILE : AudioItem.TrackType.LIVE_STREAM));
        }

        /** The playlist, or null when cancelled or a remote list could not be read. */
        public Playlist build() {
            state = DONE;
            // Cancel and failure both give null, so only isCancelled tells them apart.
            if (cancelled || failed) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id != null ? id : path;
            p.folder = path;
            p.ownerClassName = ownerClassName;
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // The playlist gets its own copy of the list. currentIndex is still -1 here, so a
            // SHUFFLE order starts at no fixed track.
            p.setItems(new ArrayList<AudioItem>(items));
            return p;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public void cancel() {
            // Set before the disconnect, so the catch in addTracks takes the resulting error as a
            // cancel and not as a failure.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's files. */
    public static class PlaylistStore {
        public enum StoreMode { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so CANCELLED written from another thread stops load or save at
         * their next check; finish never overwrites it.
         */
        public volatile StoreMode mode = StoreMode.IDLE;
        /** Milliseconds when the playlist was saved. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist p) {
            playlist = p;
        }

        public void load(Context c, String filename) throws IOException {
            mode = StoreMode.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = c.openFileInput(filename);
            try {
                byte[] buffer = new byte[4096];
                // Reads the whole file into memory and checks for a cancel after each 4 KB chunk.
                for (int n = in.read(buffer); n > 0 && mode != StoreMode.CANCELLED; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (mode == StoreMode.CANCELLED) {
                // A cancelled load leaves the earlier playlist and timestamp untouched.
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                // A missing id, folder or owner loads as null. Missing modes, items, order,
                // currentIndex or timestamp throw JSONException and end as FAILED.
                p.id = json.optString("id", null);
                p.folder = json.optString("folder", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> list = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Only uri, title, description and type are stored, so artist, album and year
                    // come back null.
                    list.add(new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type"))));
                }
                p.items = list;
                JSONArray order = json.getJSONArray("order");
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
                p.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                playlist = p;
                finish(StoreMode.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(StoreMode.FAILED);
            } catch (IllegalArgumentException e) {
                // Thrown by valueOf for an enum name in the file that is not known.
                e.printStackTrace();
                finish(StoreMode.FAILED);
            }
        }

        public Playlist getPlaylist(Context c) {
            // Null until a load succeeds, unless a playlist was passed to the constructor.
            return playlist;
        }

        public void save(Context c, String filename) throws IOException {
            mode = StoreMode.WRITING;
            Playlist p = playlist;
            byte[] data;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                JSONArray order = new JSONArray();
                for (int i : p.order) {
                    order.put(i);
                }
                // The same time goes into the file and into timestamp, so the two agree.
                long now = System.currentTimeMillis();
                data = new JSONObject().put("id", p.id).put("folder", p.folder)
                        .put("ownerClassName", p.ownerClassName).put("expandMode", p.expandMode.name())
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("currentIndex", p.currentIndex).put("order", order).put("items", array)
                        .put("timestamp", now).toString().getBytes("UTF-8");
                timestamp = now;
            } catch (JSONException e) {
                finish(StoreMode.FAILED);
                // The JSON error is wrapped in an IOException after the mode is set to FAILED.
                throw new IOException(e);
            }
            // Checked after the JSON is built and before the file is opened, so a cancel here
            // leaves the old file as it was. Once the file is opened, MODE_PRIVATE replaces its
            // old content.
            if (mode == StoreMode.CANCELLED) {
                return;
            }
            OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            finish(StoreMode.DONE);
        }

        private void finish(StoreMode end) {
            // Keeps CANCELLED once it is set, whatever outcome is reported.
            if (mode != StoreMode.CANCELLED) {
                mode = end;
            }
        }

        public boolean isCancelled() {
            return mode == StoreMode.CANCELLED;
        }

        public boolean isFailed() {
            return mode == StoreMode.FAILED;
        }

        public boolean isReading() {
            return mode == StoreMode.READING;
        }

        public boolean isWriting() {
            return mode == StoreMode.WRITING;
        }
    }
}

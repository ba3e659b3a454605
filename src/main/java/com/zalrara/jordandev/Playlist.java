package com.zalrara.jordandev;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its entries' files (source), titles, descriptions and track types, kept in step.
 */
public class Playlist {
    public final String id;
    public final String directory;
    public final List<String> source;
    public final List<String> titles;
    public final List<String> descriptions;
    public final List<String> trackTypes;

    private Playlist(String id, String directory, List<String> source, List<String> titles,
                     List<String> descriptions, List<String> trackTypes) {
        this.id = id;
        this.directory = directory;
        this.source = source;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * The playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.directory, loader.source, loader.titles, loader.descriptions, loader.trackTypes);
    }

    /**
     * Reads and writes a playlist file in the app's private files. PlaylistManager sets its state
     * from another thread to cancel it.
     */
    static class PlaylistLoader {

        enum LoaderState {
            /** Reading or writing the file. */
            BUSY,
            /** Not yet read or written in full. */
            ACTIVE,
            /** The whole file was read, or a write ended. */
            DONE,
            /** Told to stop: load() stops between entries. */
            CANCELLED
        }

        volatile LoaderState state = LoaderState.ACTIVE;
        long savedTimeMillis;
        private String id = "";
        private String directory = "";
        private List<String> source = new ArrayList<>();
        private List<String> titles = new ArrayList<>();
        private List<String> descriptions = new ArrayList<>();
        private List<String> trackTypes = new ArrayList<>();

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            directory = playlist.directory;
            source = playlist.source;
            titles = playlist.titles;
            descriptions = playlist.descriptions;
            trackTypes = playlist.trackTypes;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException.
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.BUSY;
            boolean loaded = false;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                id = in.readUTF();
                directory = in.readUTF();
                savedTimeMillis = in.readLong();
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        return;
                    }
                    source.add(in.readUTF());
                    titles.add(in.readUTF());
                    descriptions.add(in.readUTF());
                    trackTypes.add(in.readUTF());
                }
                loaded = true;
            } finally {
                if (state == LoaderState.BUSY) {
                    state = loaded ? LoaderState.DONE : LoaderState.ACTIVE;
                }
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoaderState.BUSY;
            savedTimeMillis = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeUTF(id);
                out.writeUTF(directory);
                out.writeLong(savedTimeMillis);
                out.writeInt(source.size());
                for (int i = 0; i < source.size(); i++) {
                    out.writeUTF(source.get(i));
                    out.writeUTF(titles.get(i));
                    out.writeUTF(descriptions.get(i));
                    out.writeUTF(trackTypes.get(i));
                }
            } finally {
                state = LoaderState.DONE;
            }
        }
    }

    /**
     * Makes a playlist from the entries it starts with and those that expand() appends.
     */
    static class PlaylistExpander {

        enum ExpanderState {
            /** Appending entries. */
            BUSY,
            /** Holds entries not yet built into a Playlist. */
            ACTIVE,
            /** build() made the Playlist. */
            DONE,
            /** Told to stop: expand() stops between entries. */
            CANCELLED
        }

        volatile ExpanderState state = ExpanderState.ACTIVE;
        private final String id;
        private final String directory;
        List<String> source = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        List<String> trackTypes = new ArrayList<>();

        PlaylistExpander(String id, String directory) {
            this.id = id;
            this.directory = directory;
        }

        /**
         * Appends the entries to copies of the lists, so the playlist they came from is unchanged.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.BUSY;
            source = new ArrayList<>(source);
            this.titles = new ArrayList<>(this.titles);
            this.descriptions = new ArrayList<>(this.descriptions);
            this.trackTypes = new ArrayList<>(this.trackTypes);
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                source.add(files[i]);
                this.titles.add(titles[i]);
                this.descriptions.add(descriptions[i]);
                this.trackTypes.add(trackTypes[i]);
            }
            if (state == ExpanderState.BUSY) {
                state = ExpanderState.ACTIVE;
            }
            return this;
        }

        Playlist build() {
            if (state == ExpanderState.ACTIVE) {
                state = ExpanderState.DONE;
            }
            return new Playlist(id, directory, source, titles, descriptions, trackTypes);
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}

package com.zalrara.jordandev;

/**
 * The player's side of playlist loading: it keeps the playlist that the player was last told
 * about. The player itself is part of the app, not of this project.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

/*
 * Keeps, in one static field, whichever playlist was most recently reported as loaded or expanded;
 * both calls overwrite it.
 */
package com.bralevio.pasrah;

/**
 * The app's player is not among these files. This holds only the two calls that
 * Audio600024_PlaylistManager makes: each keeps the playlist it is told of as the current one.
 */
final class AudioService {
    /**
     * Volatile, so a playlist set on one thread is seen by reads on any other.
     */
    static volatile Playlist sCurrentPlaylist;

    private AudioService() {
    }

    static void playlistLoaded(final Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    static void playlistExpanded(final Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

}

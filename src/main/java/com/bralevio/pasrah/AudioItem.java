/*
 * Holds one track's four strings, fixed at construction and read directly by Playlist's loader,
 * expander and JSON writer; any of them may be null.
 */
package com.bralevio.pasrah;

/**
 * One track of a playlist.
 */
public final class AudioItem {
    /**
     * The URL of the audio.
     */
    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(final String file,
              final String title,
              final String description,
              final String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

}

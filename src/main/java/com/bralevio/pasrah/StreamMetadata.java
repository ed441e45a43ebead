/*
 * Holds a stream's title, artist and album as fixed references, any of which may be null.
 */
package com.bralevio.pasrah;

/**
 * The tags of an audio stream; each may be null.
 */
final class StreamMetadata {
    final String title;
    final String artist;
    final String album;

    StreamMetadata(final String title,
                   final String artist,
                   final String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

}

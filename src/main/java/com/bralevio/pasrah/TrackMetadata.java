/*
 * Wraps the content type from one response and decides from it whether the file is audio.
 */
package com.bralevio.pasrah;

/**
 * What the server's response tells of a track's file.
 */
final class TrackMetadata {
    /**
     * The response's content type, such as "audio/mpeg", or null when it gave none.
     */
    final String contentType;

    TrackMetadata(final String contentType) {
        this.contentType = contentType;
    }

    boolean isAudio() {
        // The check ignores case, so "Audio/MPEG" counts as audio and "text/html" does not;
        // parameters after the slash do not matter.
        return(this.contentType != null &&
               this.contentType.toLowerCase().startsWith("audio/"));
    }

}

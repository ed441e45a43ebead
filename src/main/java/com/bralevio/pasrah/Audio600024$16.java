package com.bralevio.pasrah;

/**
 * Receives stream info results for one AudioItem on behalf of the outer activity.
 */
final class Audio600024$16
    implements StreamInfoTask.Listener {
    final Audio600024 outer;

    final AudioItem item;

    Audio600024$16(final Audio600024 outer,
                   final AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackMetadata(final TrackMetadata metadata) {
        // Passes the item together with its metadata on to the outer activity.
        Audio600024.access$3300(this.outer, this.item, metadata);
    }
    /**
     * Other codes leave any earlier streamError in place.
     */
    @Override
    public final void onError(final String s,
                              final int error) {
        // Only the error codes -3 and -1 keep the message.
        if (error == -3
            || error == -1) {
            this.outer.streamError = s;
        }
    }

}

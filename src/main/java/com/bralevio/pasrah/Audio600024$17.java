package com.bralevio.pasrah;

/**
 * Fills the outer activity's info fields from the stream metadata of one item, then shows dialog
 * 2.
 */
final class Audio600024$17
    implements StreamMetadataListener {
    final Audio600024 outer;
    final AudioItem item;

    Audio600024$17(final Audio600024 outer,
                   final AudioItem i) {
        this.outer = outer;
        this.item = i;
    }

    /**
     * Shows the metadata dialog; the stream fields are left empty
     * when no metadata was found.
     *
     * @param metadata [in] parsed metadata, or null.
     */
    @Override
    public final void onStreamMetadata(final StreamMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio600024.access$5300(this.outer);
        this.outer.infoTitle = item.title;
        if (metadata != null) {
            this.outer.infoStreamTitle = metadata.title;
            this.outer.infoStreamArtist = metadata.artist;
            this.outer.infoStreamAlbum = metadata.album;
        } else {
            // Empty strings rather than null, so readers of these fields never get null on this
            // path.
            this.outer.infoStreamTitle = "";
            this.outer.infoStreamArtist = "";
            this.outer.infoStreamAlbum = "";
        }
        // The comment is always empty on this path.
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audio600024.access$5100(this.outer);
        // The flag and every info field are set before showDialog(2), so they already hold this
        // item's values when that call runs.
        this.outer.infoDialogShown = true;
        Audio600024.access$5500(this.outer);
        this.outer.showDialog(2);
    }

}

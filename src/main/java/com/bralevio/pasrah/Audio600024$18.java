package com.bralevio.pasrah;

/**
 * Shows the info dialog for one item with all stream fields empty. Unlike the metadata listener,
 * access$5500 runs here before the fields are assigned.
 */
final class Audio600024$18
    implements Runnable {
    final Audio600024 outer;
    final AudioItem item;

    Audio600024$18(final Audio600024 outer,
                   final AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio600024.access$5300(this.outer);
        Audio600024.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoStreamTitle = "";
        this.outer.infoStreamArtist = "";
        this.outer.infoStreamAlbum = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audio600024.access$5100(this.outer);
        this.outer.infoDialogShown = true;
        this.outer.showDialog(2);
    }

}

package com.bralevio.pasrah;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports with a long toast that track info could not be obtained.
 */
final class Audio600024$19
    implements Runnable {
    final Audio600024 outer;

    Audio600024$19(final Audio600024 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }

}

package com.fenrevan.bestsongmomoland2018;

import android.widget.Toast;

final class Audio410220_TrackInfoErrorRunnable implements Runnable {
    final Audio410220 audio;

    Audio410220_TrackInfoErrorRunnable(Audio410220 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is closed first so it doesn't stay open behind the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

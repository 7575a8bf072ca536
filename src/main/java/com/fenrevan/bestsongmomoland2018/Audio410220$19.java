package com.fenrevan.bestsongmomoland2018;

import android.widget.Toast;

final class Audio410220$19 implements Runnable {
    final Audio410220 audio;

    Audio410220$19(Audio410220 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so it doesn't stay open behind
        // the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}

package com.fenrevan.bestsongmomoland2018;

final class Audio410220$16 implements MetadataTask.Callback {
    final Audio410220 audio;
    final AudioItem item;

    Audio410220$16(Audio410220 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFilenameStatus(String filename, int status) {
        // Only statuses -3 and -1 record the filename as the last rejected URL; any other status
        // leaves it unchanged.
        if (status == -3 || status == -1) {
            audio.lastRejectedUrl = filename;
        }
    }
}

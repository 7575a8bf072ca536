package com.fenrevan.bestsongmomoland2018;

final class Audio410220_MetadataCallback implements MetadataTask.Callback {
    final Audio410220 audio;
    final AudioItem item;

    Audio410220_MetadataCallback(Audio410220 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFilenameStatus(String filename, int status) {
        // Only these two statuses record the filename as the last rejected URL; any other status
        // leaves it unchanged.
        if (status == MetadataTask.STATUS_NOT_A_LIST || status == MetadataTask.STATUS_UNREACHABLE) {
            audio.lastRejectedUrl = filename;
        }
    }
}

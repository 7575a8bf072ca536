/*
 * Fills the track-info fields when metadata loading finishes: title and description come from the
 * item, and artist, album and year come from the metadata, or are blank when it is null. It then
 * refreshes and shows a dialog.
 */
package com.fenrevan.bestsongmomoland2018;

final class Audio410220_TrackMetadataCallback implements LoadCallback {
    final Audio410220 audio;
    final AudioItem item;

    Audio410220_TrackMetadataCallback(Audio410220 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        // The display is reset only after updateTrackInfo here, the reverse of the order used for
        // basic info.
        audio.resetTrackInfoDisplay();
        audio.showDialog(2);
    }
}

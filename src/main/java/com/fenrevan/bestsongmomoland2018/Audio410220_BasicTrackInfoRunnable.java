/*
 * Shows track info for an item with no fetched metadata: removes one dialog, stops blinking,
 * resets the display, fills title and description from the item, blanks artist, album, year and
 * Shoutcast, refreshes, then shows another dialog.
 */
package com.fenrevan.bestsongmomoland2018;

final class Audio410220_BasicTrackInfoRunnable implements Runnable {
    final Audio410220 audio;
    final AudioItem item;

    Audio410220_BasicTrackInfoRunnable(Audio410220 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.resetTrackInfoDisplay();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

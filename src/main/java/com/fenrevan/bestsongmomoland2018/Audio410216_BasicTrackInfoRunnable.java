/*
 * Fills the audio screen's track info from an item's title and description alone, then closes
 * dialog 3 and opens dialog 2.
 */
package com.fenrevan.bestsongmomoland2018;

final class Audio410216_BasicTrackInfoRunnable implements Runnable
{
	final Audio410220 audio;
	final AudioItem item;

	Audio410216_BasicTrackInfoRunnable(Audio410220 audio, AudioItem audioItem)
	{
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.stopBlinking();
		
		audio.resetTrackInfoDisplay();
		audio.trackInfoTitle = item.title;
		// Artist, album and year are blanked so no earlier track's values stay shown.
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

/*
 * Fills the audio screen's track info from an item's tags, title and description once they are
 * read, then closes dialog 3 and opens dialog 2.
 */
package com.fenrevan.bestsongmomoland2018;

final class Audio410216_TrackMetadataCallback implements LoadCallback
{
	final Audio410220 audio;
	final AudioItem item;

	Audio410216_TrackMetadataCallback(Audio410220 audio, AudioItem audioItem)
	{
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackMetadata trackmetadata)
	{
		audio.removeDialog(3);
		audio.stopBlinking();

		audio.trackInfoTitle = item.title;
		
		// Null means no tags were found, so the fields are blanked and no earlier track's values
		// remain.
		if (trackmetadata != null)
		{
			audio.trackInfoArtist = trackmetadata.artist;
			audio.trackInfoAlbum = trackmetadata.album;
			audio.trackInfoYear = trackmetadata.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		
		audio.showingTrackInfo = true;
		audio.resetTrackInfoDisplay();
		audio.showDialog(2);
	}
}

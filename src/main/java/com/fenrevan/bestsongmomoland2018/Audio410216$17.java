package com.fenrevan.bestsongmomoland2018;

/**
 * Shows track info for the captured item once its metadata has loaded, after removing dialog 3.
 */
final class Audio410216$17 implements LoadCallback
{
	final Audio410220 this$0;
	final AudioItem item$3;

	Audio410216$17(Audio410220 this$0, AudioItem audioItem)
	{
		this.this$0 = this$0;
		item$3 = audioItem;
	}

	@Override
	public final void onLoaded(TrackMetadata trackmetadata)
	{
		this$0.removeDialog(3);
		this$0.stopBlinking();

		this$0.trackInfoTitle = item$3.title;
		
		// Null metadata clears artist, album and year, so values from an earlier item never
		// remain.
		if (trackmetadata != null)
		{
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item$3.description;
		this$0.updateTrackInfo();
		
		// The flag is set before showDialog(2), which may read it.
		this$0.showingTrackInfo = true;
		this$0.resetTrackInfoDisplay();
		this$0.showDialog(2);
	}
}

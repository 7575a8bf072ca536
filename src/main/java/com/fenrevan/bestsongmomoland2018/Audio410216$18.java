package com.fenrevan.bestsongmomoland2018;

/**
 * Shows the track info dialog with only title and description. Artist, album and year are empty.
 */
final class Audio410216$18 implements Runnable
{
	final Audio410220 this$0;
	final AudioItem item$3;

	Audio410216$18(Audio410220 this$0, AudioItem audioItem)
	{
		this.this$0 = this$0;
		item$3 = audioItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.stopBlinking();
		
		// Unlike the metadata callback, the animation starts before the fields are filled.
		this$0.resetTrackInfoDisplay();
		this$0.trackInfoTitle = item$3.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item$3.description;
		this$0.updateTrackInfo();
		
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}

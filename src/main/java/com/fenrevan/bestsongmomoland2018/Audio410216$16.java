package com.fenrevan.bestsongmomoland2018;

/**
 * Receives the result of a track information request for an item.
 */
final class Audio410216$16 implements MetadataTask.Callback
{
	final Audio410220 this$0;
	final AudioItem item$3;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.showTrackInfo(item$3, trackinfo);
	}

	// Remember the response text for the failure codes -3 and -1
	@Override
	public final void onFilenameStatus(String response, int status)
	{
		// Only statuses -3 and -1 store the response in lastRejectedUrl. Other statuses leave the
		// previous value unchanged.
		switch (status)
		{
		case -3:
		case -1:
			this$0.lastRejectedUrl = response;
			break;
		}
	}

	/**
	 * The item is captured here, so the result is shown for the item that was requested.
	 */
	Audio410216$16(Audio410220 this$0, AudioItem audioItem)
	{
		super();
		this.this$0 = this$0;
		item$3 = audioItem;
	}
}

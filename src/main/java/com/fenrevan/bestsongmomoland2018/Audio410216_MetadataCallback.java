package com.fenrevan.bestsongmomoland2018;

/**
 * Receives the result of a track information request for an item.
 */
final class Audio410216_MetadataCallback implements MetadataTask.Callback
{
	final Audio410220 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.showTrackInfo(item, trackinfo);
	}

	// Remember the response text when the page was no status list or the server was unreachable
	@Override
	public final void onFilenameStatus(String response, int status)
	{
		// Only these two statuses store the response in lastRejectedUrl. Other statuses leave the
		// previous value unchanged.
		switch (status)
		{
		case MetadataTask.STATUS_NOT_A_LIST:
		case MetadataTask.STATUS_UNREACHABLE:
			audio.lastRejectedUrl = response;
			break;
		}
	}

	/**
	 * The item is captured here, so the result is shown for the item that was requested.
	 */
	Audio410216_MetadataCallback(Audio410220 audio, AudioItem audioItem)
	{
		this.audio = audio;
		item = audioItem;
	}
}

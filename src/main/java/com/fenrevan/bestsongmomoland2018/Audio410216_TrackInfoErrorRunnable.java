/*
 * Closes dialog 3 on the audio screen and shows a long toast saying the track info could not be
 * got.
 */
package com.fenrevan.bestsongmomoland2018;

import android.widget.Toast;

final class Audio410216_TrackInfoErrorRunnable implements Runnable
{
	final Audio410220 audio;

	Audio410216_TrackInfoErrorRunnable(Audio410220 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.fenrevan.bestsongmomoland2018;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure by toast. No track info fields change.
 */
final class Audio410216$19 implements Runnable
{
	final Audio410220 this$0;

	Audio410216$19(Audio410220 this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

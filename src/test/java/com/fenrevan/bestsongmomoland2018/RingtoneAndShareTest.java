/*
 * Exercises the screen's context items that make a track the ringtone, notification or alarm sound
 * (groups 1, 2 and 3 in these tests), the row share item (group 4), and the options menu's share
 * item. Setting a sound passes two checks in turn. First comes the write-settings app op, granted
 * on a system settings screen. Then comes the storage permission, requested with a code that
 * equals the group in both traced cases. SetRingtoneService reports the outcome by local
 * broadcast, recorded by its last action segment. setUp mounts external storage and reports a GSM
 * phone, so a sound can be set.
 */
package com.fenrevan.bestsongmomoland2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneAndShareTest {
    private AppHost host;
    private Audio410220 screen;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        screen = Robolectric.buildActivity(Audio410220.class).setup().get();
        host.run();
        IntentFilter filter = new IntentFilter("com.fenrevan.bestsongmomoland2018.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.fenrevan.bestsongmomoland2018.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    /** The user's answer on the system screen that lets the app write settings. */
    private void canWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for a refusal, which leads the screen to its settings prompt before
        // anything else.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void contextItem(int group, int position) {
        screen.onContextItemSelected(new PopupMenu(screen, null).getMenu().add(group, position, 0, ""));
        host.run();
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so consecutive calls see
        // consecutive shares.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void anAssetBecomesTheRingtone() throws IOException {
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both grants already in place, group 1 on row 0 sets the ringtone at once. The
        // stored ringtone URI must then open to content of 8044 bytes.
        contextItem(1, 0);
        assertEquals("[RINGTONE_SET]", answers.toString());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = host.app.getContentResolver().openInputStream(ringtone)) {
            assertEquals(8044, in.available());
        }
    }

    @Test
    public void theNotificationSoundAsksForSettingsThenStorage() {
        canWriteSettings(false);
        // Without the app op, the screen shows a dialog whose positive button opens
        // ACTION_MANAGE_WRITE_SETTINGS for a result.
        contextItem(2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        canWriteSettings(true);
        // Returning from settings with the op now allowed moves on to the storage request with
        // code 2. Granting that request completes the notification sound.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertEquals("[RINGTONE_SET]", answers.toString());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void theAlarmSoundExplainsWhyItNeedsStorage() {
        canWriteSettings(true);
        // When a rationale is due, the screen explains in a dialog before asking, and the dialog's
        // positive button makes the request with code 3.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextItem(3, 0);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set a sound, allow this app to save the file to storage.",
                shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void refusalsAreToasted() {
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Refusals come before anything is saved. A device without a phone cannot take a ringtone,
        // and unmounted storage stops the alarm sound. Each refusal shows a toast and sends no
        // broadcast.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        contextItem(1, 0);
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(3, 0);
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", answers.toString());
    }

    @Test
    public void sharingARowOrWhatIsPlaying() {
        // Group 4 on row 2 shares Tone E. The menu share with nothing selected names "Best Songs",
        // and once group 14 has selected row 1 it names Tone C.
        contextItem(4, 2);
        assertEquals("Listening to Tone E", sharedText());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Best Songs", sharedText());
        contextItem(14, 1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone C", sharedText());
    }
}

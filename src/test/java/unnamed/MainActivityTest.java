/*
 * Drives MainActivity's channels end to end under Robolectric, with a simulated microphone
 * installed before each test. The updater tests build real APKs with aapt, so the tool and the
 * framework resources at the given path must be present. The export tests play the document picker
 * through receiveResult, and print through onPageFinished. The recording tests answer the
 * permission request by hand and check the WAV header of the result. Every call helper waits until
 * the updater's work and main-thread posts are done, so replies are in place when the assertions
 * run.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    // Report names must match the export channel's pattern.
    private static final String REPORT = "JobClock-hours-1-to-2";
    /**
     * Passed to onRequestPermissionsResult and used to grant the permission in the application
     * shadow.
     */
    private static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};
    private MainActivity activity;
    private ShadowActivity android;

    @Before
    public void start() {
        ChannelHost.playMicrophone();
        activity = Robolectric.setupActivity(MainActivity.class);
        android = shadowOf(activity);
    }

    /**
     * Arguments are given as alternating keys and values; an odd count fails with an index out of
     * bounds.
     */
    private ChannelHost.Reply call(String channel, String method, Object... keysAndValues) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        for (int index = 0; index < keysAndValues.length; index += 2)
            arguments.put((String) keysAndValues[index], keysAndValues[index + 1]);
        ChannelHost.Reply reply = new ChannelHost.Reply();
        activity.channels.get(channel).onMethodCall(new MethodInvocation(method, arguments), reply);
        // Waits for the updater's executor and the main looper, so replies sent from the
        // background are in place before the assertions.
        ChannelHost.settle(activity);
        return reply;
    }

    // An APK that aapt makes from a manifest with this package id and version code.
    private static String apk(String packageId, int versionCode) throws Exception {
        // One folder per package and version, so APKs built in the same run never overwrite each
        // other.
        File folder = new File("target/apks/" + packageId + versionCode);
        folder.mkdirs();
        File manifest = new File(folder, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageId + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionCode + ".0\"/>");
        File apk = new File(folder, "app.apk");
        // -f overwrites an earlier build; the framework resources path must exist on the machine
        // running the tests.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // A non-zero exit from aapt fails the test here, before any call is made.
        assertEquals(0, aapt.waitFor());
        return apk.getPath();
    }

    @Test
    public void updaterValidatesAndInstallsANewerVersion() throws Exception {
        // The installed app reports version code 1, so a version-2 APK counts as newer.
        assertEquals(1L, ((Map<?, ?>) call("updater", "info").value).get("versionCode"));
        String update = apk("unnamed.app", 2);
        // The version code comes back as a Long, and the version name is the one written into the
        // manifest.
        assertEquals(Map.of("versionCode", 2L, "versionName", "2.0", "packageId", "unnamed.app"), call("updater", "validate", "path", update).value);
        // Install answers success once the session is committed, before any confirmation from the
        // user.
        assertEquals("success null", call("updater", "install", "path", update).line);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // Exactly one installer session exists afterwards, the one the install committed.
        assertEquals(1, installer.getAllSessions().size());
        // The installer's status asks the user to confirm.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Plays the installer's status intent, which asks for user action and carries the
        // confirmation intent.
        activity.onNewIntent(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // The Activity is expected to start the confirmation intent as it was given.
        assertEquals(confirm.getAction(), android.getNextStartedActivity().getAction());
    }

    @Test
    public void updaterRejectsAnOlderForeignOrMissingApk() throws Exception {
        // Version 0 is older than the installed 1.
        assertEquals("INVALID", call("updater", "validate", "path", apk("unnamed.app", 0)).code);
        // A higher version is still rejected when the package id differs.
        assertEquals("INVALID", call("updater", "install", "path", apk("other.app", 5)).code);
        // A path that does not exist is answered INVALID, not with an exception.
        assertEquals("INVALID", call("updater", "validate", "path", "target/missing.apk").code);
        // A method the updater does not know is expected to answer notImplemented.
        assertEquals("notImplemented", call("updater", "remove").code);
    }

    @Test
    public void exportSavesTheContentToThePickedDocument() throws Exception {
        // The save parks its reply until the picker returns, so saved has no line yet.
        ChannelHost.Reply saved = call("export", "save", "content", "day,hours\n1,8\n", "name", REPORT + ".csv", "mime", "text/csv");
        ShadowActivity.IntentForResult picker = android.getNextStartedActivityForResult();
        assertEquals(7421, picker.requestCode);
        // While the save is parked, a print on the same channel is refused as BUSY.
        assertEquals("BUSY", call("export", "print", "content", "<p>8</p>", "name", REPORT + ".html", "mime", "text/html").code);
        File document = new File("target/saved.csv");
        // The picker's result goes through MainActivity.onActivityResult, which writes the content
        // and replies.
        android.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        assertEquals("success null", saved.line);
        // The file holds exactly the content that was passed in, newlines included.
        assertEquals("day,hours\n1,8\n", Files.readString(document.toPath()));
    }

    @Test
    public void exportRejectsBadReportsAndIsFreeAgainAfterACancel() throws Exception {
        // A name that does not follow the report pattern is refused.
        assertEquals("INVALID", call("export", "save", "content", "1", "name", "notes.csv", "mime", "text/csv").code);
        // A MIME type that does not match the .csv extension is refused as well.
        assertEquals("INVALID", call("export", "save", "content", "1", "name", REPORT + ".csv", "mime", "text/plain").code);
        ChannelHost.Reply cancelled = call("export", "save", "content", "1", "name", REPORT + ".csv", "mime", "text/csv");
        // A cancelled picker returns no data.
        android.receiveResult(android.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("CANCELLED", cancelled.code);
        // A null line means the new save was parked rather than refused as BUSY, so the cancel
        // freed the export.
        assertNull(call("export", "save", "content", "1", "name", REPORT + ".csv", "mime", "text/csv").line);
    }

    @Test
    public void printAnswersOnceThePageHasLoaded() throws Exception {
        ChannelHost.Reply printed = call("export", "print", "content", "<p>8</p>", "name", REPORT + ".html", "mime", "text/html");
        // Print stays unanswered until the page has loaded.
        assertNull(printed.line);
        WebView view = (WebView) activity.export.view;
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        assertEquals("success null", printed.line);
        // The finished print clears the view, so export.view no longer holds it.
        assertNull(activity.export.view);
    }

    @Test
    public void recordingAsksForTheMicrophoneAndStopsWithAWav() throws Exception {
        // Without the permission, start parks its reply and asks for the microphone with request
        // code 4913.
        ChannelHost.Reply started = call("recording", "start");
        assertEquals(4913, android.getLastRequestedPermission().requestCode);
        // A second start while the first is parked is refused.
        assertEquals("BUSY", call("recording", "start").code);
        shadowOf(activity.getApplication()).grantPermissions(MICROPHONE);
        activity.onRequestPermissionsResult(4913, MICROPHONE, new int[]{0});
        // The grant resumes the parked start, which answers success.
        assertEquals("success null", started.line);
        // 300 ms at 32 bytes a millisecond collects about 9600 bytes of audio.
        Thread.sleep(300);
        byte[] wav = (byte[]) call("recording", "stop").value;
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, US_ASCII));
        // The RIFF chunk size at offset 4 counts everything after its first 8 bytes.
        assertEquals(wav.length - 8, header.getInt(4));
        // The data size at offset 40 leaves out the 44-byte header.
        assertEquals(wav.length - 44, header.getInt(40));
        // At least one full 3200-byte read must have reached the buffer.
        assertTrue(wav.length >= 44 + 3200);
    }

    @Test
    public void recordingAnswersRefusalsMissingRecordingsCancelsAndFailedReads() throws Exception {
        ChannelHost.Reply refused = call("recording", "start");
        // -1 is PERMISSION_DENIED, so the parked start answers with an error.
        activity.onRequestPermissionsResult(4913, MICROPHONE, new int[]{-1});
        assertEquals("PERMISSION_DENIED", refused.code);
        // Stop without a recording answers NO_RECORDING.
        assertEquals("NO_RECORDING", call("recording", "stop").code);
        shadowOf(activity.getApplication()).grantPermissions(MICROPHONE);
        // With the permission already granted, start answers at once without asking again.
        assertEquals("success null", call("recording", "start").line);
        assertEquals("success null", call("recording", "cancel").line);
        // Cancel throws the audio away, so the buffer is empty afterwards.
        assertEquals(0, activity.recording.buffer.size());
        // After a cancel there is nothing left to stop.
        assertEquals("NO_RECORDING", call("recording", "stop").code);
        // Every read now fails with -3, so the reader thread records an error on its first read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return -3;
            }
        });
        call("recording", "start");
        // Waits up to about a second for the reader thread to set the error.
        for (int wait = 0; wait < 100 && activity.recording.error == null; wait++)
            Thread.sleep(10);
        // Stop reports the reader's error message under RECORDING_FAILED.
        assertEquals("error RECORDING_FAILED The microphone stopped with error -3. Record again.", call("recording", "stop").line);
    }
}

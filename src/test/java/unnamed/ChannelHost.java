// Stand-in for the UI engine that hosts the app: it sends method calls to MainActivity's channels
// and plays Android's part where a call waits on it. Run by the README's start command.
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays a list of calls read from the file named by the "calls" system property. Each line is a
 * channel, a method and optional JSON arguments; the host prints one reply line per call.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelHost
{
    // Keeps the last reply to a call, and the line that the host prints for it.
    public static final class Reply implements CallResult
    {
        /**
         * The last success value; null after an error.
         */
        public Object value;
        public String code;
        /**
         * The printed line; stays null while the call is still parked.
         */
        public String line;

        @Override
        public void success(Object result) {
            value = result;
            // Byte arrays print as their length and up to their first four bytes as ASCII, so a
            // WAV prints as its size followed by RIFF.
            line = "success " + (result instanceof byte[] ? ((byte[]) result).length + " "
                    + new String((byte[]) result, 0, Math.min(4, ((byte[]) result).length), StandardCharsets.US_ASCII) : result);
        }

        @Override
        public void error(String code, String message, Object details) {
            this.code = code;
            line = "error " + code + " " + message;
        }

        @Override
        public void notImplemented() {
            code = "notImplemented";
            line = code;
        }
    }

    // The microphone gives silence in real time: 16 kHz of 16-bit mono is 32 bytes a millisecond.
    public static void playMicrophone() {
        // The source is global, so every AudioRecord created afterwards reads from it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeping one millisecond per 32 bytes makes each read take as long as real
                    // audio would; a 3200-byte read takes 100 ms.
                    Thread.sleep(sizeInBytes / 32);
                } catch (InterruptedException e) {
                    // An interrupted read returns -3, which RecordingHandler treats as a failed
                    // read.
                    return -3;
                }
                return sizeInBytes;
            }
        });
    }

    // Lets the updater's work finish and every reply posted to the main thread arrive.
    public static void settle(MainActivity activity) throws Exception {
        ((ExecutorService) ((ServiceBundle) activity.channels.get("updater").payload).secondary).submit(() -> { }).get();
        // Runs everything posted to the main looper, which includes replies sent with
        // runOnUiThread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() throws Exception {
        playMicrophone();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity android = shadowOf(activity);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // A limit of 3 keeps any spaces inside the JSON arguments in one part.
            String[] parts = line.trim().split(" ", 3);
            // Blank lines and lines with only a channel name are skipped.
            if (parts.length < 2)
                continue;
            Reply reply = new Reply();
            // A third part is parsed as a JSON object; without one the arguments are null.
            activity.channels.get(parts[0]).onMethodCall(new MethodInvocation(parts[1], parts.length > 2 ? new JSONObject(parts[2]) : null), reply);
            settle(activity);
            // The user picks a document under target/ for a save.
            ShadowActivity.IntentForResult picker = android.getNextStartedActivityForResult();
            // Only a save starts the picker with request code 7421; other calls leave nothing to
            // answer.
            if (picker != null && picker.requestCode == 7421) {
                // The document takes the title the save suggested and lives under target.
                File document = new File("target", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
                android.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
            }
            // The user allows the microphone, then speaks for half a second.
            if (activity.recording.pendingResult != null) {
                // The permission is granted before the result arrives, so the resumed start can
                // use the recorder.
                shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
                // 0 is PERMISSION_GRANTED, which sends the parked start on to startRecording.
                activity.onRequestPermissionsResult(4913, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
                // Half a second of reads collects about 16000 bytes of silence.
                Thread.sleep(500);
            }
            // The print page has loaded.
            WebView view = (WebView) activity.export.view;
            // A print leaves its WebView in export.view; finishing the page answers the parked
            // call.
            if (view != null)
                shadowOf(view).getWebViewClient().onPageFinished(view, null);
            // No reply means the call is still parked or was never answered.
            System.out.println(reply.line == null ? "no reply" : reply.line);
        }
    }
}

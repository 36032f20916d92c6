/*
 * Creates the three channels the host reaches by name. Each is a MultiTaskHandler built from a
 * numeric tag and a payload: the updater gets a ServiceBundle holding this Activity and a
 * single-thread executor, export gets the shared export state, and recording gets the
 * RecordingHandler. Calls that wait on Android are parked in that state, and the Activity
 * callbacks below finish them. onActivityResult writes the parked export content to the picked
 * document. onRequestPermissionsResult resumes a parked recording start, and onNewIntent passes on
 * the installer's request for user confirmation. onCreate must run before any call, because every
 * callback reads export or recording.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The start. Creates one MultiTaskHandler per channel, which the host reaches by channel name, and
 * finishes what they parked when Android answers.
 */
public class MainActivity extends Activity
{
    /**
     * Keyed by channel name; the host and the tests fetch a handler with channels.get(name) and
     * call onMethodCall on it.
     */
    public final Map<String, MultiTaskHandler> channels = new HashMap<>();
    /**
     * The same instance is the export channel's payload and is also read by PrintWebViewClient, so
     * a parked save or print is visible to both.
     */
    public final SharedState export = new SharedState();
    /**
     * Null until onCreate runs; onRequestPermissionsResult dereferences it without a check.
     */
    public RecordingHandler recording;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the channels exist, so anything that reads export.owner, such as
        // PrintWebViewClient, always finds the Activity.
        export.owner = this;
        recording = new RecordingHandler(this);
        // A single thread runs the updater's tasks one at a time in submission order;
        // ChannelHost.settle relies on this by submitting an empty task and waiting for it.
        channels.put("updater", new MultiTaskHandler(0, new ServiceBundle(this, Executors.newSingleThreadExecutor(), null)));
        channels.put("export", new MultiTaskHandler(8, export));
        channels.put("recording", new MultiTaskHandler(1, recording));
    }

    // The document picked for a save. A cancelled picker answers too, so export is free again.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CallResult result = (CallResult) export.listener;
        // Any other request code, or a result with no parked call, is ignored and answers nothing.
        if (requestCode != 7421 || result == null)
            return;
        String content = (String) export.data;
        // Cleared before any outcome is known, so the export is free for the next call even when
        // the write below fails.
        export.listener = null;
        export.data = null;
        // A cancelled picker arrives as RESULT_CANCELED with null data and is answered with
        // CANCELLED.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            result.error("CANCELLED", "The export was cancelled.", null);
            return;
        }
        // try-with-resources closes the stream before success is sent, so the document is complete
        // when the host hears back.
        try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            result.error("EXPORT_FAILED", "Could not write the export destination.", null);
            return;
        }
        result.success(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Read before the request code check; the parked start is cleared only when this is the
        // microphone request.
        CallResult result = recording.pendingResult;
        if (requestCode != 4913 || result == null)
            return;
        recording.pendingResult = null;
        // An empty grantResults array counts as a refusal, the same as PERMISSION_DENIED.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            recording.startRecording(result);
        else
            result.error("PERMISSION_DENIED", "Allow the microphone to record.", null);
    }

    // The package installer's status for an install committed by UpdateTask.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing status defaults to STATUS_FAILURE, so an intent without one is ignored; only
        // pending user action launches the confirmation intent carried in EXTRA_INTENT, and no
        // other status replies to anyone.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION)
            startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
    }
}

/*
 * Bundles several unrelated callback roles in one class: the tag field picks the branch each
 * interface method takes, and payload holds the object that branch casts to and works on. It POSTs
 * gzip-compressed JSON log batches and turns the reply into a status, a redirect target and a wait
 * time. It also forwards finished tasks to callbacks, channel results, intents or futures, runs
 * event-store maintenance, and refetches a token after an installation-ID error. Finally, it
 * serves platform channel calls for app updates, report export and audio recording. A mismatched
 * tag and payload fails with a ClassCastException at the first cast.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class MultiTaskHandler implements TaskCompleteListener, GuardedWork, TaskContinuation, CallHandler, ReplyListener
{
    // Selects which of the merged behaviours this instance performs.
    public final int tag;
    /**
     * Cast to a different type in each branch, depending on tag and on the method called:
     * transport backend, callback, channel result, intent, future, store owner, shared state,
     * messaging client, another handler, service bundle or recording handler.
     */
    public final Object payload;

    /**
     * binding is not stored; tag 4 routes onComplete to the branch that reports to result.
     */
    public MultiTaskHandler(PluginBinding binding, CallResult result) {
        tag = 4;
        payload = result;
    }

    public MultiTaskHandler(int tag, Object payload) {
        this.tag = tag;
        this.payload = payload;
    }

    /**
     * Expects payload to be the transport backend and request to hold the URL in primary, the log
     * batch in secondary and an optional key string in extra. Connection and encoding failures
     * while writing the body become 500 and 400 responses. Failures outside that block are
     * rethrown as they are.
     */
    public final BackendResponse sendRequest(ServiceBundle request) throws IOException {
        try {
            BackendResponse response;
            int responseCode;
            TransportBackend backend = (TransportBackend) payload;
            HttpURLConnection connection;
            URL url = (URL) request.primary;
            String logTag = CommonUtils.getTag("CctTransportBackend");
            if (Log.isLoggable(logTag, Log.INFO)) {
                Log.i(logTag, String.format("Making request to: %s", url));
            }
            connection = (HttpURLConnection) url.openConnection();
            // The connect timeout is fixed at 30000 ms, while the read timeout comes from the
            // backend.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(backend.readTimeout);
            connection.setDoOutput(true);
            // Redirects are not followed, so a 301, 302 or 307 reaches the status check below and
            // is returned with its Location URL.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.9"));
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            if (request.extra != null) {
                connection.setRequestProperty("X-Goog-Api-Key", ((String) request.extra));
            }
            // The nested blocks close the gzip stream and then the connection stream even on
            // failure, attaching any close error as a suppressed exception on the original one.
            try {
                OutputStream outputStream = connection.getOutputStream();
                try {
                    OutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
                    try {
                        DataEncoder encoder = backend.encoder;
                        LogBatch batch = (LogBatch) request.secondary;
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzipOutputStream));
                        EncoderSettings settings = encoder.settings;
                        JsonEncoderContext encoderContext = new JsonEncoderContext(writer, settings.objectEncoders,
                                settings.valueEncoders, settings.fallbackEncoder, settings.ignoreNullValues);
                        encoderContext.add(batch);
                        encoderContext.close();
                        // The JSON writer is flushed before the gzip stream closes so no buffered
                        // characters are lost. Closing the gzip stream then writes the gzip
                        // trailer, without which the body is incomplete.
                        encoderContext.jsonWriter.flush();
                    } catch (Throwable throwable) {
                        try {
                            gzipOutputStream.close();
                        } catch (Throwable throwable2) {
                            throwable.addSuppressed(throwable2);
                        }
                        throw throwable;
                    }
                    gzipOutputStream.close();
                } catch (Throwable throwable) {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Throwable throwable2) {
                            throwable.addSuppressed(throwable2);
                        }
                    }
                    throw throwable;
                }
                if (outputStream != null)
                    outputStream.close();
            } catch (ConnectException e) {
                CommonUtils.logError("CctTransportBackend", "Couldn't open connection, returning with 500", e);
                return new BackendResponse(500, null, 0L);
            } catch (UnknownHostException e) {
                CommonUtils.logError("CctTransportBackend", "Couldn't open connection, returning with 500", e);
                return new BackendResponse(500, null, 0L);
            } catch (RequestEncodingException e) {
                CommonUtils.logError("CctTransportBackend", "Couldn't encode request, returning with 400", e);
                return new BackendResponse(400, null, 0L);
            } catch (IOException e) {
                CommonUtils.logError("CctTransportBackend", "Couldn't encode request, returning with 400", e);
                return new BackendResponse(400, null, 0L);
            }

            // The status is read only after the request body has been written and both streams
            // closed.
            responseCode = connection.getResponseCode();
            if (Log.isLoggable(logTag, Log.INFO)) {
                Log.i(logTag, String.format("Status Code: %d", responseCode));
            }
            CommonUtils.logDebug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
            CommonUtils.logDebug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));
            // A redirect carries the Location header as the next URL with a wait of 0. A missing
            // header makes new URL throw, and that exception is rethrown.
            if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
                String headerField = connection.getHeaderField("Location");
                return new BackendResponse(responseCode, new URL(headerField), 0L);
            }
            // Any other non-200 status, such as 404 or 503, is returned without reading the body,
            // with a wait of 0.
            if (responseCode != 200) {
                return new BackendResponse(responseCode, null, 0L);
            }
            InputStream inputStream = connection.getInputStream();
            try {
                InputStream responseStream;
                // Decompression happens only when Content-Encoding is exactly gzip; any other
                // value, or none, reads the raw stream.
                if ("gzip".equals(connection.getHeaderField("Content-Encoding")))
                    responseStream = new GZIPInputStream(inputStream);
                else
                    responseStream = inputStream;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                    // The parsed wait becomes part of the result; for example, a reply asking for
                    // 60000 ms gives BackendResponse(200, null, 60000).
                    long returnedTime = LogResponse.parse(reader).nextRequestWaitMillis;
                    response = new BackendResponse(responseCode, null, returnedTime);
                } catch (Throwable throwable) {
                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch (Throwable throwable2) {
                            throwable.addSuppressed(throwable2);
                        }
                    }
                    throw throwable;
                }
                if (responseStream != null)
                    responseStream.close();
            } catch (Throwable throwable) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                }
                throw throwable;
            }
            if (inputStream != null)
                inputStream.close();
            return response;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final void onComplete(TaskResult task) {
        // Any tag other than 2, 4, 11 or 12 treats payload as a scheduled future and cancels it
        // without interrupting a running execution.
        switch (tag) {
            case 2: {
                UnaryCallback callback = (UnaryCallback) payload;
                if (task.isSuccessful()) {
                    callback.invoke(new Outcome(task.getResult()));
                } else {
                    Exception exception = task.getException();
                    // A failed task with no exception still gets a concrete one, so the callback
                    // always receives an OutcomeFailure carrying a Throwable.
                    if (exception == null) {
                        exception = new Exception("Unknown error");
                    }

                    callback.invoke(new Outcome(new OutcomeFailure(exception)));
                }
                break;
            }
            case 4: {
                CallResult callResult = (CallResult) payload;
                if (task.isSuccessful()) {
                    callResult.success(task.getResult());
                } else {
                    Throwable error = task.getException();
                    // The details map always holds code "unknown" and a message, falling back to
                    // fixed text when no exception exists. In that case the top-level message is
                    // null.
                    String message = error != null ? error.getMessage() : null;
                    Map<String, Object> details = new HashMap<>();
                    details.put("code", "unknown");
                    if (error != null) {
                        details.put("message", error.getMessage());
                    } else {
                        details.put("message", "An unknown error has occurred.");
                    }
                    callResult.error("firebase_messaging", message, details);
                }
                break;
            }
            case 11: {
                Intent intent = (Intent) payload;
                CollectionsBase.finishIntent(intent);
                break;
            }
            case 12:
                ((CompletionHolder) payload).completion.complete(null);
                break;
            default: {
                ScheduledFuture<?> future = (ScheduledFuture<?>) payload;
                future.cancel(false);
                break;
            }
        }
    }

    @Override
    public final Object run() {
        // Tag 9 does event-store cleanup. Every other tag treats payload as shared state whose
        // owner is the event store and whose listener does the scheduling.
        switch (tag) {
            case 9: {
                EventStore store = ((StoreOwner) payload).store;
                SQLiteDatabase database = store.getDatabase();
                // Both statements share one transaction. endTransaction in finally commits only if
                // setTransactionSuccessful was reached, so a failure in either statement rolls
                // back the delete and the timestamp update together.
                database.beginTransaction();

                try {
                    SQLiteStatement statement = database.compileStatement("DELETE FROM log_event_dropped");
                    statement.execute();
                    // The current time from the store's clock is concatenated into the SQL as a
                    // number.
                    statement = database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime());
                    statement.execute();
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return null;
            }
            default: {
                SharedState state = (SharedState) payload;
                // StoreFunction(4) runs inside a store transaction and returns the send contexts.
                // Each context is then scheduled with arguments 1 and false, after that
                // transaction has returned.
                for (SendContext context : (Iterable<SendContext>) ((EventStore) state.owner).inTransaction(new StoreFunction(4))) {
                    ((ServiceBundle) state.listener).schedule(context, 1, false);
                }
                return null;
            }
        }
    }

    /**
     * Successful tasks and unrelated failures are returned unchanged. Only a failure whose message
     * contains FID_ALREADY_USED: deletes the persisted installation data file and returns a fresh
     * token fetch. A null or empty message is checked first, so contains never runs on null.
     */
    @Override
    public final Object handleFidError(TaskResult task) {
        MessagingClient messaging = (MessagingClient) payload;
        if (!task.isSuccessful()) {
            Throwable exception = task.getException();
            if (exception != null) {
                if (!TextUtils.isEmpty(exception.getMessage())) {
                    if (exception.getMessage().contains("FID_ALREADY_USED:")) {
                        Log.w("FirebaseMessaging", "FID_ALREADY_USED Detected. Retrying with FID cache clearing!");
                        ((InstallationsService) messaging.installations).persistedStore.getDataFile().delete();
                        return messaging.fetchToken();
                    }
                }
            }
        }
        return task;
    }

    /**
     * payload is another handler whose own payload is the key event callback. The callback is
     * always invoked. A null reply, or a JSONException such as a missing handled key, leaves
     * handled false and reports the event as unhandled.
     */
    @Override
    public final void handleReply(Object reply) {
        MultiTaskHandler handler = (MultiTaskHandler) payload;
        boolean handled = false;
        try {
            JSONObject json = (JSONObject) reply;
            if (json != null) {
                handled = json.getBoolean("handled");
            }
        } catch (JSONException e) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
        }

        KeyEventResponse callback = (KeyEventResponse) handler.payload;
        callback.onResult(handled);
    }

    @Override
    public final void onMethodCall(MethodInvocation call, CallResult result) {
        // Checked exceptions, such as the one getPackageInfo declares, are rethrown unchecked by
        // the outer catch. Tag 0 serves app updates, tag 8 serves report export and any other tag
        // serves recording. Unknown method names answer notImplemented.
        try {
            switch (tag) {
            case 0: {
                Activity activity = (Activity) ((ServiceBundle) payload).primary;
                ServiceBundle bundle = (ServiceBundle) payload;
                switch (call.method) {
                    case "validate": {
                        // validate and install both run an UpdateTask on the bundle's executor,
                        // taking the work off the calling thread; the task is handed result for
                        // its reply.
                        ExecutorService executor = (ExecutorService) bundle.secondary;
                        executor.execute(new UpdateTask(bundle, call, result, 0));
                        return;
                    }
                    case "info": {
                        // The reply is a three-entry map of versionCode, taken from
                        // ServiceBundle.getVersionCode, plus versionName and packageId.
                        KeyValue[] entries = new KeyValue[3];
                        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                        Long versionCode = ServiceBundle.getVersionCode(packageInfo);
                        entries[0] = new KeyValue("versionCode", versionCode);
                        String versionName = packageInfo.versionName;
                        entries[1] = new KeyValue("versionName", versionName);
                        String packageName = packageInfo.packageName;
                        entries[2] = new KeyValue("packageId", packageName);
                        result.success(MapHelper.mapOf(entries));
                        return;
                    }
                    case "install": {
                        ExecutorService executor = (ExecutorService) bundle.secondary;
                        executor.execute(new UpdateTask(bundle, call, result, 0));
                        return;
                    }
                    case "canInstall": {
                        Boolean canInstall = bundle.canInstall();
                        result.success(canInstall);
                        return;
                    }
                    case "directory": {
                        File cacheDir = activity.getCacheDir();
                        File updatesDir = new File(cacheDir, "jobclock-updates");
                        // mkdirs makes sure the updates folder exists under the cache directory
                        // before its path is returned; it does nothing if the folder is already
                        // there.
                        updatesDir.mkdirs();
                        String path = updatesDir.getAbsolutePath();
                        result.success(path);
                        return;
                    }
                    case "settings":
                        try {
                            Intent intent;
                            // API 26 and later have a per-app screen for installing unknown apps,
                            // opened with this package's URI; older versions fall back to general
                            // security settings. A launch failure becomes a settings error rather
                            // than an exception.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Uri uri = Uri.parse("package:" + activity.getPackageName());
                                intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri);
                            } else {
                                intent = new Intent("android.settings.SECURITY_SETTINGS");
                            }
                            activity.startActivity(intent);
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("settings", "Open Android's Install unknown apps settings for JobClock, then return here.", null);
                            return;
                        }
                    case "availableBytes": {
                        File cacheDir = activity.getCacheDir();
                        File updatesDir = new File(cacheDir, "jobclock-updates");
                        // The folder is created first so StatFs receives an existing path. The
                        // reply is the free space available to the app on that volume.
                        updatesDir.mkdirs();
                        String path = updatesDir.getAbsolutePath();
                        StatFs statFs = new StatFs(path);
                        Long availableBytes = statFs.getAvailableBytes();
                        result.success(availableBytes);
                        return;
                    }
                }

                result.notImplemented();
                return;
            }
            case 8: {
                SharedState state = (SharedState) payload;
                String method = call.method;
                // Only save and print are served, and both pass through the same validation.
                if (!method.equals("save") && !method.equals("print")) {
                    result.notImplemented();
                } else {
                    CallResult pending = (CallResult) state.listener;
                    Activity activity = (Activity) state.owner;
                    // A stored pending result or a live WebView means an export is still running,
                    // so a new request gets BUSY instead of overwriting that state.
                    if (pending == null && state.view == null) {
                        String content = (String) call.argument("content");
                        String name = (String) call.argument("name");
                        String mime = (String) call.argument("mime");
                        // Missing content or name, or content longer than 16000000 characters,
                        // fails here. Together with the name and MIME checks below, any failed
                        // check falls through to the INVALID error.
                        if (content != null && name != null && content.length() <= 16000000) {
                            // The whole name must match: the fixed hours prefix, two runs of
                            // digits and dashes joined by -to-, and a .csv or .html suffix.
                            Pattern pattern = Pattern.compile("JobClock-hours-[0-9-]+-to-[0-9-]+\\.(csv|html)");
                            if (pattern.matcher(name).matches() && (CommonUtils.areEqual(mime, "text/csv") || CommonUtils.areEqual(mime, "text/html"))) {
                                try {
                                    if (method.equals("save")) {
                                        // The result and content are stored before the document
                                        // picker opens, because the chosen destination arrives
                                        // later as the activity result for request code 7421.
                                        state.listener = result;
                                        state.data = content;
                                        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                                        intent.addCategory("android.intent.category.OPENABLE");
                                        intent.setType(mime);
                                        intent.putExtra("android.intent.extra.TITLE", name);
                                        activity.startActivityForResult(intent, 7421);
                                        return;
                                    }
                                    // For printing, the result and the WebView stay in state,
                                    // which also blocks new exports until they are cleared.
                                    state.listener = result;
                                    WebView view = new WebView(activity);
                                    state.view = view;
                                    // JavaScript, file and content access, and network loads are
                                    // all disabled, so only the given HTML text is rendered.
                                    // PrintWebViewClient receives the state and the file name.
                                    view.getSettings().setJavaScriptEnabled(false);
                                    view.getSettings().setAllowFileAccess(false);
                                    view.getSettings().setAllowContentAccess(false);
                                    view.getSettings().setBlockNetworkLoads(true);
                                    view.setWebViewClient(new PrintWebViewClient(state, name));
                                    view.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                                    return;
                                } catch (Exception e) {
                                    // On failure, the stored result (if any) gets EXPORT_FAILED,
                                    // all export state is cleared and any WebView is destroyed, so
                                    // later requests are not held as BUSY.
                                    CallResult failed = (CallResult) state.listener;
                                    if (failed != null) {
                                        failed.error("EXPORT_FAILED", "Could not open the export destination.", null);
                                    }
                                    state.listener = null;
                                    state.data = null;
                                    WebView leftover = (WebView) state.view;
                                    if (leftover != null) {
                                        leftover.destroy();
                                    }
                                    state.view = null;
                                    return;
                                }
                            }
                        }
                        result.error("INVALID", "Invalid hours report.", null);
                    } else {
                        result.error("BUSY", "Finish or cancel the current export first.", null);
                    }
                }
                return;
            }
            default: {
                RecordingHandler handler = (RecordingHandler) payload;
                switch (call.method) {
                    // cancel stops recording and discards the buffered audio, answering success
                    // even when nothing was recording.
                    case "cancel":
                        handler.stopRecording();
                        handler.buffer.reset();
                        result.success(null);
                        return;
                    case "capability": {
                        // Reports whether the device has a microphone and whether RECORD_AUDIO is
                        // granted, without requesting it.
                        Boolean microphone = handler.activity.getPackageManager().hasSystemFeature("android.hardware.microphone");
                        KeyValue microphoneEntry = new KeyValue("microphone", microphone);
                        boolean granted = handler.activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
                        KeyValue[] entries = new KeyValue[2];
                        entries[0] = microphoneEntry;
                        entries[1] = new KeyValue("granted", Boolean.valueOf(granted));
                        result.success(MapHelper.mapOf(entries));
                        return;
                    }
                    case "stop": {
                        // With no AudioRecord there is nothing to stop, so the call fails with
                        // NO_RECORDING.
                        if (handler.audioRecord == null) {
                            result.error("NO_RECORDING", "No recording is available. Record again.", null);
                            return;
                        }
                        handler.stopRecording();
                        byte[] samples = handler.buffer.toByteArray();
                        handler.buffer.reset();
                        // A clip is accepted only with no recorded error and at least 3200 bytes,
                        // which at the 32000 bytes per second below is 0.1 s of audio.
                        if (handler.error == null && samples.length >= 3200) {
                            // 44-byte WAV header: PCM, mono, 16 kHz, 16-bit samples
                            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                            Charset charset = CharsetConstants.DEFAULT;
                            // The RIFF size is the file length minus 8: a 44-byte header plus the
                            // data, minus 8, gives samples.length + 36.
                            header.put("RIFF".getBytes(charset)).putInt(samples.length + 36);
                            header.put("WAVEfmt ".getBytes(charset)).putInt(16);
                            // The fields are: format 1 (PCM), 1 channel, 16000 Hz, byte rate 32000
                            // (16000 × 1 channel × 2 bytes), block align 2, and 16 bits per
                            // sample.
                            header.putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                                    .putShort((short) 2).putShort((short) 16);
                            header.put("data".getBytes(charset)).putInt(samples.length);
                            byte[] headerBytes = header.array();
                            int headerLength = headerBytes.length;
                            int dataLength = samples.length;
                            // copyOf grows the header to the full length, then the samples are
                            // copied in after the 44 header bytes; for example, 3200 data bytes
                            // give a 3244-byte file.
                            byte[] wav = Arrays.copyOf(headerBytes, headerLength + dataLength);
                            System.arraycopy(samples, 0, wav, headerLength, dataLength);
                            result.success(wav);
                            return;
                        }
                        String error = handler.error;
                        // A stored recording error takes precedence; with none, the remaining
                        // cause is a clip that is too short.
                        result.error("RECORDING_FAILED", error == null ? "The recording was too short. Try again." : error, null);
                        return;
                    }
                    case "start":
                        // A start is refused as BUSY while a permission request is pending or a
                        // recorder exists.
                        if (handler.pendingResult == null && handler.audioRecord == null) {
                            if (handler.activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                                // Without permission, this call starts nothing: the result is
                                // parked in pendingResult while the request with code 4913 is
                                // shown.
                                handler.pendingResult = result;
                                handler.activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 4913);
                                return;
                            }
                            handler.startRecording(result);
                            return;
                        }
                        result.error("BUSY", "Finish the current recording first.", null);
                        return;
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Checks how MultiTaskHandler acts on its tag and its payload's type. sendRequest is tested
 * against a local HTTP server for the gzip body, the API key header, the parsed wait and the
 * response codes for redirects, unencodable batches and refused connections. onComplete is tested
 * for each tag that settles a callback, a future, a CallResult or a wake lock. run is tested on an
 * EventStore's tables and on job scheduling, and handleFidError and handleReply on their recovery
 * rules.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MultiTaskHandlerTest
{
    /**
     * Unsuccessful with no exception and no result; several tests use it to check that failure
     * still settles what is waiting.
     */
    private static final TaskResult FAILED = new TaskResult(false, null, null);
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Tag 0 with a TransportBackend is what makes sendRequest available.
     */
    private final MultiTaskHandler uploader = new MultiTaskHandler(0, new TransportBackend(10000));

    private BackendResponse upload(HttpHandler handler, Object logRequest) throws IOException {
        // Port 0 picks a free port, so tests never collide on a fixed one.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/log");
            return uploader.sendRequest(new ServiceBundle(url, new LogBatch(List.of(logRequest)), "key"));
        } finally {
            // The server is stopped even when sendRequest throws.
            server.stop(0);
        }
    }

    @Test
    public void sendRequestUploadsGzipJsonAndReadsTheWait() throws Exception {
        String[] received = new String[2];
        BackendResponse response = upload(exchange -> {
            // The request body arrives gzip-compressed and is decoded before comparing.
            received[0] = new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), UTF_8);
            // The API key comes from the ServiceBundle's third slot.
            received[1] = exchange.getRequestHeaders().getFirst("X-Goog-Api-Key");
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                // The wait is sent as a string and is expected to be parsed into the number 1500.
                out.write("{\"nextRequestWaitMillis\": \"1500\"}".getBytes(UTF_8));
            }
        }, Map.of("source", "hours"));
        // The single event is wrapped in a logRequest array.
        assertEquals("{\"logRequest\":[{\"source\":\"hours\"}]}", received[0]);
        assertEquals("key", received[1]);
        assertEquals(200, response.code);
        assertEquals(1500, response.nextRequestMillis);
    }

    @Test
    public void sendRequestAnswersRedirectsRefusalsAndUnencodableRequests() throws Exception {
        BackendResponse moved = upload(exchange -> {
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1/moved");
            // -1 sends no body; the Location header is the only thing a redirect needs.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        }, "event");
        assertEquals(302, moved.code);
        assertEquals("http://127.0.0.1/moved", moved.redirectUrl.toString());
        // The server does nothing, yet 400 is expected, because a plain Object cannot be encoded.
        assertEquals(400, upload(exchange -> exchange.close(), new Object()).code);
        int port;
        // The port is taken and released at once, so nothing listens on it and the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        URL refused = new URL("http://127.0.0.1:" + port + "/log");
        // A refused connection is expected to be reported as 500, and a null API key is accepted.
        assertEquals(500, uploader.sendRequest(new ServiceBundle(refused, new LogBatch(List.of()), null)).code);
    }

    @Test
    public void onCompleteHandsTheTaskOnByTag() {
        Object[] outcomes = new Object[2];
        // Tag 2 passes an Outcome to the UnaryCallback, with the task's result as its value.
        new MultiTaskHandler(2, (UnaryCallback) outcome -> outcomes[0] = outcome).onComplete(new TaskResult(true, "done", null));
        assertEquals("done", ((Outcome) outcomes[0]).value);
        new MultiTaskHandler(2, (UnaryCallback) outcome -> outcomes[1] = outcome).onComplete(FAILED);
        // A failure without an exception is expected to carry the message "Unknown error".
        assertEquals("Unknown error", ((OutcomeFailure) ((Outcome) outcomes[1]).value).exception.getMessage());
        ChannelHost.Reply token = new ChannelHost.Reply();
        // A null tag with a CallResult answers success with the task's result.
        new MultiTaskHandler(null, token).onComplete(new TaskResult(true, "token", null));
        assertEquals("token", token.value);
        ChannelHost.Reply failed = new ChannelHost.Reply();
        new MultiTaskHandler(null, failed).onComplete(new TaskResult(false, null, new IOException("offline")));
        // A failure answers an error whose message is the exception's message.
        assertEquals("error firebase_messaging offline", failed.line);
        CompletionHolder holder = new CompletionHolder();
        // Tag 12 completes the holder's completion even when the task failed.
        new MultiTaskHandler(12, holder).onComplete(FAILED);
        assertTrue(holder.completion.isDone());
        ScheduledFuture<?> future = Executors.newSingleThreadScheduledExecutor().schedule(() -> { }, 1, TimeUnit.HOURS);
        // Tag 3 cancels the future it was given.
        new MultiTaskHandler(3, future).onComplete(FAILED);
        assertTrue(future.isCancelled());
        Intent wakeful = new Intent(context, UploadJobService.class);
        CollectionsBase.startWakefulService(context, wakeful);
        // Starting the service through startWakefulService takes a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        new MultiTaskHandler(11, wakeful).onComplete(FAILED);
        // Tag 11 with the same intent is expected to release that lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void runClearsDroppedEventsAndStampsTheUpload() {
        // An array so the clock can be moved after the store is built.
        long[] now = {1};
        EventStore store = new EventStore(context, () -> now[0]);
        SQLiteDatabase database = store.getDatabase();
        database.execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?)", new Object[]{"hours", 1, 3});
        now[0] = 1234;
        // Tag 9 clears the dropped-event rows and stamps the upload time from the store's clock.
        new MultiTaskHandler(9, new StoreOwner(store)).run();
        assertEquals(0, DatabaseUtils.queryNumEntries(database, "log_event_dropped"));
        // 1234 is the clock value set just before run, not the value at construction.
        assertEquals(1234, DatabaseUtils.longForQuery(database, "SELECT last_metrics_upload_ms FROM global_log_event_state", null));
    }

    @Test
    public void runSchedulesEveryStoredContextOnce() {
        EventStore store = new EventStore(context, System::currentTimeMillis);
        // Two contexts that differ only in priority, so they get different job ids.
        store.getDatabase().execSQL("INSERT INTO transport_contexts (backend_name, priority) VALUES (?, ?), (?, ?)", new Object[]{"cct", 0, "cct", 1});
        SharedState state = new SharedState();
        state.owner = store;
        // schedule reads its Context from the ServiceBundle's primary slot.
        state.listener = new ServiceBundle(context, null, null);
        new MultiTaskHandler(5, state).run();
        // The second run finds both jobs queued and leaves them alone, so there are still two with
        // attempt 1.
        new MultiTaskHandler(5, state).run();
        List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(2, jobs.size());
        assertEquals(1, jobs.get(0).getExtras().getInt("attemptNumber"));
    }

    @Test
    public void handleFidErrorRetriesOnlyAnAlreadyUsedInstallation() throws Exception {
        File installation = new File(context.getFilesDir(), "installation");
        Files.writeString(installation.toPath(), "used");
        MultiTaskHandler continuation = new MultiTaskHandler(0, new MessagingClient(new InstallationsService(new InstallationStore(installation))));
        // An exception containing FID_ALREADY_USED is expected to trigger a retry that succeeds
        // with a new token.
        TaskResult retried = (TaskResult) continuation.handleFidError(new TaskResult(false, null, new IOException("FID_ALREADY_USED: used")));
        assertTrue(retried.isSuccessful());
        assertNotEquals("token:used", retried.getResult());
        // The token names the installation id now in the file, which has been replaced by a new
        // one.
        assertEquals("token:" + Files.readString(installation.toPath()), retried.getResult());
        TaskResult offline = new TaskResult(false, null, new IOException("offline"));
        // Any other failure comes back as the same object, without a retry.
        assertSame(offline, continuation.handleFidError(offline));
        assertSame(FAILED, continuation.handleFidError(FAILED));
    }

    @Test
    public void handleReplyTellsWhetherTheKeyEventWasHandled() throws Exception {
        List<Boolean> results = new ArrayList<>();
        // The outer handler forwards replies to an inner one, which passes them to the
        // KeyEventResponse.
        MultiTaskHandler listener = new MultiTaskHandler(0, new MultiTaskHandler(0, (KeyEventResponse) results::add));
        listener.handleReply(new JSONObject("{\"handled\": true}"));
        listener.handleReply(null);
        listener.handleReply(new JSONObject("{\"handled\": \"maybe\"}"));
        // A null reply and a non-boolean handled value both count as not handled.
        assertEquals(List.of(true, false, false), results);
    }
}

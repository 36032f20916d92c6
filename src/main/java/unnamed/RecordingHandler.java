/*
 * Reads the microphone on a background thread into buffer. startRecording resets buffer and error,
 * starts the recorder and the reader thread, and replies. stopRecording clears audioRecord, which
 * ends the thread's loop, then waits for the thread and releases the recorder. buffer is complete
 * only after stopRecording returns. A failed read leaves a message in error for the stop call to
 * report.
 */
package unnamed;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;

/**
 * Records 16 kHz mono 16-bit PCM from the microphone into buffer on a background thread. The
 * recording channel builds the WAV file from buffer when it stops.
 */
public final class RecordingHandler
{
    public final Activity activity;
    /**
     * Written only by the reader thread while recording and read after stopRecording has joined
     * that thread.
     */
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Set while recording. The reading thread ends when it no longer holds its recorder.
    public volatile AudioRecord audioRecord;
    /**
     * Volatile because the reader thread sets it and the channel thread reads it.
     */
    public volatile String error;
    // A start call parked until the microphone permission is answered.
    public CallResult pendingResult;
    /**
     * Kept so stopRecording can join the thread that belongs to the current recorder.
     */
    private Thread reader;

    public RecordingHandler(Activity activity) {
        this.activity = activity;
    }

    public void startRecording(CallResult result) {
        // 16000 samples a second at 2 bytes each is 32000 bytes a second, so the 3200-byte floor
        // is 100 ms of audio per read.
        int size = Math.max(3200, AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        // The previous recording and its error are dropped before the new one starts.
        buffer.reset();
        error = null;
        record.startRecording();
        // Published only after the recorder has started and before the thread starts, so the
        // loop's first check always sees its own recorder.
        audioRecord = record;
        reader = new Thread(() -> {
            byte[] chunk = new byte[size];
            // The identity check ends the loop when stopRecording clears the field, and also when
            // a later start replaces the recorder.
            while (audioRecord == record) {
                int read = record.read(chunk, 0, chunk.length);
                // A negative count is an AudioRecord error code. The thread stops without clearing
                // audioRecord, so a later stop still stops the recorder and releases it.
                if (read < 0) {
                    error = "The microphone stopped with error " + read + ". Record again.";
                    return;
                }
                buffer.write(chunk, 0, read);
            }
        });
        reader.start();
        result.success(null);
    }

    public void stopRecording() {
        AudioRecord record = audioRecord;
        if (record == null)
            return;
        // Cleared before stop() so that the loop exits after its current read returns.
        audioRecord = null;
        record.stop();
        try {
            // Joining makes every chunk land in buffer before the caller builds the WAV from it.
            reader.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the recorder is released even though the thread
            // may still be reading.
            Thread.currentThread().interrupt();
        }
        record.release();
    }
}

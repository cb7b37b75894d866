/*
 * Starts 48 kHz mono 16-bit voice-communication capture on a daemon thread running
 * AudioRecordLoop. Errors and audio go back to the sink through a main-looper Handler, and the
 * volatile recording flag is shared with that loop.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel.EventSink;

/** Captura de micrófono. */
public final class MicCapture {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile boolean recording;

    public final void start(EventSink sink) {
        if (this.recording) {
            return;
        }
        // At least 7680 bytes, which is 80 ms of 48 kHz mono 16-bit audio.
        int bufferSize = Math.max(
                AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 7680);
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (Exception e) {
            handler.post(new PostedTask(0, sink, e));
            return;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            handler.post(new AudioTask(2, sink));
            return;
        }
        // Set before the thread starts so the loop's first check passes; a second start while it
        // is set returns early.
        this.recording = true;
        audioRecord.startRecording();
        Thread thread = new Thread(new AudioRecordLoop(this, audioRecord, sink));
        thread.setDaemon(true);
        thread.start();
    }
}

/*
 * Worker loop for MicCapture that reads 16-bit samples while the owner's recording flag is set. It
 * packs each chunk as little-endian bytes and posts it through the main-thread handler to the
 * event sink. Once the flag clears, it stops and releases the recorder.
 */
package app.audio;

import android.media.AudioRecord;

import io.flutter.plugin.common.EventChannel.EventSink;

public final class AudioRecordLoop implements Runnable {
    public final MicCapture owner;
    public final AudioRecord record;
    public final EventSink callback;

    public AudioRecordLoop(MicCapture owner, AudioRecord audioRecord, EventSink callback) {
        this.owner = owner;
        this.record = audioRecord;
        this.callback = callback;
    }

    @Override
    public final void run() {
        MicCapture owner = this.owner;
        AudioRecord audioRecord = this.record;
        EventSink sink = this.callback;
        // 960 samples are 20 ms at the 48 kHz mono rate MicCapture configures.
        short[] buffer = new short[960];
        while (owner.recording) {
            int read = audioRecord.read(buffer, 0, 960);
            // Zero or negative read results carry no audio and are skipped, so the loop reads
            // again.
            if (read > 0) {
                // Muestras short a bytes little-endian.
                byte[] pcm = new byte[read * 2];
                for (int i = 0; i < read; i++) {
                    int sample = buffer[i];
                    pcm[i * 2] = (byte) (sample & 255);
                    // For example, sample -2 gives bytes 0xFE then 0xFF.
                    pcm[(i * 2) + 1] = (byte) ((sample >> 8) & 255);
                }
                // Rechecked so that a chunk read after recording clears is not posted.
                if (owner.recording) {
                    owner.handler.post(new PostedTask(1, sink, pcm));
                }
            }
        }
        try {
            audioRecord.stop();
        } catch (Exception e) {
        }
        audioRecord.release();
    }
}

/*
 * Plays a WAV file from a start offset through a streaming AudioTrack. play reads the RIFF header,
 * then walks the chunks until "data", taking the channel count, rate and bit depth from "fmt " on
 * the way. It rejects anything but 16-bit mono or stereo, skips ahead to seekMs and writes 20 ms
 * blocks until the data runs out or another thread clears playing. The caller must set playing to
 * true before play runs, because the loop checks it first. play sets it back to false when it
 * ends, whichever way that is.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reproducción local de la canción en caché: PCM de 16 bits en WAV, desde seekMs. */
public final class LocalPlayback {
    public final String path;
    public final long seekMs;
    /** volatile, because the handler clears it from another thread to stop the playback. */
    public volatile boolean playing;
    public Thread thread;

    /**
     * playing starts false, so the owner has to set it to true before handing the object to a
     * thread that calls play.
     */
    public LocalPlayback(String path, long seekMs) {
        this.path = path;
        this.seekMs = seekMs;
    }

    /** Runs on the worker thread until the audio ends or playing is cleared. */
    public final void play() {
        // Declared outside the try so the finally block can stop and release it. It stays null if
        // parsing fails before the track is built.
        AudioTrack track = null;
        // try-with-resources closes the file on every exit, including the IOException paths below.
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            byte[] header = new byte[12];
            readFully(in, header, header.length);
            // Only bytes 0-3 and 8-11 are checked. The RIFF size in bytes 4-7 is read but not
            // used.
            if (!"RIFF".equals(new String(header, 0, 4, StandardCharsets.US_ASCII))
                    || !"WAVE".equals(new String(header, 8, 4, StandardCharsets.US_ASCII))) {
                throw new IOException("no es WAV: " + path);
            }
            int channels = 0;
            int rate = 0;
            int bits = 0;
            long dataSize;
            byte[] chunk = new byte[16];
            while (true) {
                readFully(in, chunk, 8);
                String id = new String(chunk, 0, 4, StandardCharsets.US_ASCII);
                // The mask reads the size as unsigned: bytes FF FF FF FF give 4294967295, not -1.
                long size = le32(chunk, 4) & 0xFFFFFFFFL;
                if (id.equals("data")) {
                    dataSize = size;
                    break;
                }
                // A "fmt " chunk shorter than 16 bytes is skipped without being read. Channels and
                // bits then stay 0, and the format check below rejects the file.
                if (id.equals("fmt ") && size >= 16) {
                    readFully(in, chunk, 16);
                    channels = le16(chunk, 2);
                    rate = le32(chunk, 4);
                    bits = le16(chunk, 14);
                    // Only the extension bytes are left to skip: an 18-byte fmt chunk skips 2
                    // more, plus no pad because 2 is even.
                    size -= 16;
                }
                // Chunks are padded to an even size.
                in.skipNBytes(size + (size & 1));
            }
            // This also catches a data chunk that comes before any fmt chunk, since the three
            // values are still 0.
            if (bits != 16 || channels < 1 || channels > 2 || rate <= 0) {
                throw new IOException("WAV no soportado: " + channels + " canales, " + bits + " bits, " + rate + " Hz");
            }
            int frameBytes = channels * 2;
            // Dividing by 1000 before multiplying by frameBytes keeps the skip on a whole frame.
            // Example: 1500 ms at 44100 Hz stereo gives 66150 frames × 4 = 264600 bytes. The min
            // caps the skip at the data size, so a seek past the end plays nothing.
            long skip = Math.min(dataSize, seekMs * rate / 1000 * frameBytes);
            in.skipNBytes(skip);
            long remaining = dataSize - skip;
            int channelMask = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int minBuffer = AudioTrack.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(channelMask)
                            .build())
                    .setBufferSizeInBytes(Math.max(minBuffer, 8192))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            track.play();
            // 20 ms of audio per write.
            byte[] buffer = new byte[rate / 50 * frameBytes];
            while (this.playing && remaining > 0) {
                // The last block asks only for what is left of the data chunk, so trailing chunks
                // are never played.
                int read = in.readNBytes(buffer, 0, (int) Math.min(buffer.length, remaining));
                // A trailing part-frame is dropped. whole is 0 when the file ends early, which
                // stops the loop.
                int whole = read - read % frameBytes;
                if (whole <= 0) {
                    break;
                }
                track.write(buffer, 0, whole);
                remaining -= read;
            }
        } catch (IOException | RuntimeException e) {
            // A file that can't be played ends this playback only.
            Log.w("BrivoDorLocalAudio", "no se pudo reproducir " + path, e);
        } finally {
            if (track != null) {
                try {
                    // stop can throw IllegalStateException for a track that never started. The
                    // exception is ignored so that release still runs.
                    track.stop();
                } catch (IllegalStateException e) {
                }
                track.release();
            }
            // Cleared on every exit, so the owner can see that playback has ended.
            this.playing = false;
        }
    }

    private static void readFully(InputStream in, byte[] buffer, int length) throws IOException {
        if (in.readNBytes(buffer, 0, length) < length) {
            throw new EOFException("WAV incompleto");
        }
    }

    /**
     * Joins two bytes little-endian, for example 0x44 0xAC gives 44100.
     */
    private static int le16(byte[] b, int at) {
        return (b[at] & 255) | ((b[at + 1] & 255) << 8);
    }

    private static int le32(byte[] b, int at) {
        // The high half is shifted into the sign bit for values of 2^31 and up. Chunk sizes are
        // masked to unsigned where they are read.
        return le16(b, at) | (le16(b, at + 2) << 16);
    }
}

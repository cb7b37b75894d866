package app.audio;

import io.flutter.plugin.common.EventChannel.EventSink;

/**
 * Runs one job on a worker thread. target must be the type that kind expects, or run throws
 * ClassCastException.
 */
public final class AudioTask implements Runnable {
    public final int kind;
    public final Object target;

    public AudioTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // kind selects the job: 1 runs a local playback, any other value reports on the sink that
        // the recorder did not initialise.
        switch (kind) {
            case 1:
                ((LocalPlayback) this.target).play();
                return;
            default:
                ((EventSink) this.target).error("AudioRecord no se inicializó");
                return;
        }
    }
}

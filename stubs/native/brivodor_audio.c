/*
 * Stand-in for libbrivodor_audio.so, the native audio engine that drives the phone's audio
 * device (not in the repo, and no device here). One JNI function per native method of
 * com.brivodor.OboeAudio, keeping the state the Java side can read: a music queue counted in
 * frames at its sample rate, consumed on the monotonic clock once playback is scheduled, and a
 * device buffer of its own for latency and timestamps. Voice pushes are counted apart.
 * No sample is played.
 */
#include <jni.h>
#include <time.h>

/* The stand-in device's buffer: two bursts of 96 frames at 48 kHz. */
#define DEVICE_RATE 48000
#define DEVICE_BUFFER_FRAMES 192

static struct {
    int initialized;
    long long init_ns;      /* monotonic time of init: the hardware clock's zero */
    int rate;               /* sample rate of the music queue */
    long long queued;       /* music frames pushed since init or stop */
    long long voice;        /* voice frames, counted apart */
    int playing;
    long long anchor_ns;    /* monotonic time at which consumption stood at anchor_frames */
    double anchor_frames;
    float speed;            /* playback rate, 1 is normal speed */
} s = {0, 0, DEVICE_RATE, 0, 0, 0, 0, 0, 1.0f};

static long long now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static long long elapsed_ms(long long at) {
    return s.initialized ? (at - s.init_ns) / 1000000 : 0;
}

/* The playback position in frames at a given time, before it is bounded by the queue. */
static double position(long long at) {
    double frames = s.anchor_frames;
    if (s.playing && at > s.anchor_ns) {
        frames += (double) (at - s.anchor_ns) * s.rate * s.speed / 1e9;
    }
    return frames;
}

/* Frames of the queue consumed at a given time, never more than were queued. */
static long long consumed(long long at) {
    double frames = position(at);
    if (frames < 0) {
        return 0;
    }
    return frames > s.queued ? s.queued : (long long) frames;
}

/* Moves the anchor to now, so a change of position or speed applies from here on. */
static void reanchor(void) {
    long long now = now_ns();
    if (now > s.anchor_ns) {
        s.anchor_frames = position(now);
        s.anchor_ns = now;
    }
}

JNIEXPORT void JNICALL Java_com_brivodor_OboeAudio_nativeInit(JNIEnv *env, jobject self) {
    s.initialized = 1;
    s.init_ns = now_ns();
    s.rate = DEVICE_RATE;
    s.queued = 0;
    s.voice = 0;
    s.playing = 0;
    s.anchor_ns = s.init_ns;
    s.anchor_frames = 0;
    s.speed = 1.0f;
}

JNIEXPORT void JNICALL Java_com_brivodor_OboeAudio_nativePushPcm(JNIEnv *env, jobject self,
        jshortArray samples, jint frames, jint sampleRate, jint channels, jint voice) {
    if (frames <= 0) {
        return;
    }
    if (voice) {
        s.voice += frames;
        return;
    }
    if (sampleRate > 0) {
        s.rate = sampleRate;
    }
    s.queued += frames;
}

/* Starts consuming at the local time that startAtServerMs stands for, where server time is the
 * hardware clock plus ptpOffsetMs; compensationMs starts it that much earlier. */
JNIEXPORT void JNICALL Java_com_brivodor_OboeAudio_nativeSchedulePlay(JNIEnv *env, jobject self,
        jlong startAtServerMs, jlong ptpOffsetMs, jlong compensationMs) {
    long long start_ms = startAtServerMs - ptpOffsetMs - compensationMs;
    s.anchor_frames = consumed(now_ns());
    s.anchor_ns = s.init_ns + start_ms * 1000000;
    s.playing = 1;
}

JNIEXPORT void JNICALL Java_com_brivodor_OboeAudio_nativeNudge(JNIEnv *env, jobject self, jlong deltaMs) {
    reanchor();
    s.anchor_frames += (double) deltaMs * s.rate / 1000;
}

JNIEXPORT void JNICALL Java_com_brivodor_OboeAudio_nativeHardSync(JNIEnv *env, jobject self, jlong elapsedServerMs) {
    s.anchor_ns = now_ns();
    s.anchor_frames = (double) elapsedServerMs * s.rate / 1000;
}

JNIEXPORT void JNICALL Java_com_brivodor_OboeAudio_nativeSetPlaybackRate(JNIEnv *env, jobject self, jfloat rate) {
    reanchor();
    s.speed = rate;
}

JNIEXPORT jlong JNICALL Java_com_brivodor_OboeAudio_nativeGetSpeakerSongMs(JNIEnv *env, jobject self) {
    return consumed(now_ns()) * 1000 / s.rate;
}

JNIEXPORT jlong JNICALL Java_com_brivodor_OboeAudio_nativeGetOutputLatencyMs(JNIEnv *env, jobject self) {
    return DEVICE_BUFFER_FRAMES * 1000 / DEVICE_RATE;
}

JNIEXPORT void JNICALL Java_com_brivodor_OboeAudio_nativeStop(JNIEnv *env, jobject self) {
    s.playing = 0;
    s.queued = 0;
    s.anchor_frames = 0;
}

JNIEXPORT jlong JNICALL Java_com_brivodor_OboeAudio_nativeGetSourceFramesConsumed(JNIEnv *env, jobject self) {
    return consumed(now_ns());
}

JNIEXPORT jlong JNICALL Java_com_brivodor_OboeAudio_nativeGetMusicRingFillMs(JNIEnv *env, jobject self) {
    return (s.queued - consumed(now_ns())) * 1000 / s.rate;
}

JNIEXPORT jlong JNICALL Java_com_brivodor_OboeAudio_nativeGetHardwareElapsedMs(JNIEnv *env, jobject self) {
    return elapsed_ms(now_ns());
}

/* The frames the device has presented (consumed less what its buffer still holds) in the high
 * 32 bits, and the hardware clock's ms at that moment in the low 32 bits. */
JNIEXPORT jlong JNICALL Java_com_brivodor_OboeAudio_nativeGetHardwareTimestampPacked(JNIEnv *env, jobject self) {
    long long now = now_ns();
    long long presented = consumed(now) - (long long) DEVICE_BUFFER_FRAMES * s.rate / DEVICE_RATE;
    if (presented < 0) {
        presented = 0;
    }
    return (jlong) (((unsigned long long) presented << 32) | ((unsigned long long) elapsed_ms(now) & 0xFFFFFFFFULL));
}

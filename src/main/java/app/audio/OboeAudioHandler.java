/*
 * Maps each Flutter method name to one call on the OboeAudio native engine singleton, reading and
 * defaulting arguments first. When a required argument is missing, the reply is INVALID_ARGS and
 * the engine is not called. Getter methods reply with whatever the native call returns.
 */
package app.audio;

import com.brivodor.OboeAudio;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

/** Despacha las llamadas al motor de audio nativo OboeAudio. */
public final class OboeAudioHandler implements MethodCallHandler {
    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Every known method name forwards to the native engine; unknown names or a null name
        // reach result.notImplemented().
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "init":
                    OboeAudio.INSTANCE.nativeInit();
                    result.success(null);
                    return;
                case "stop":
                    OboeAudio.INSTANCE.nativeStop();
                    result.success(null);
                    return;
                case "schedulePlay":
                    // Both timestamps are required, while compensationMs defaults to 0.
                    Number startAt = call.argument("startAtServerMs");
                    Long startAtServerMs = startAt != null ? Long.valueOf(startAt.longValue()) : null;
                    Number ptpOffset = call.argument("ptpOffsetMs");
                    Long ptpOffsetMs = ptpOffset != null ? Long.valueOf(ptpOffset.longValue()) : null;
                    Number compensation = call.argument("compensationMs");
                    long compensationMs = compensation != null ? compensation.longValue() : 0L;
                    if (startAtServerMs != null && ptpOffsetMs != null) {
                        OboeAudio.INSTANCE.nativeSchedulePlay(startAtServerMs.longValue(), ptpOffsetMs.longValue(), compensationMs);
                        result.success(null);
                        return;
                    }
                    result.error("INVALID_ARGS", "startAtServerMs y ptpOffsetMs son requeridos", null);
                    return;
                case "pushPcmTest":
                    byte[] pcmBytes = call.argument("pcmBytes");
                    Number sampleRateArg = call.argument("sampleRate");
                    // Defaults assume 48 kHz stereo. The frame count passed is samples divided by
                    // channels, so 1920 bytes give 960 samples and 480 stereo frames.
                    int sampleRate = sampleRateArg != null ? sampleRateArg.intValue() : 48000;
                    Number channelsArg = call.argument("channels");
                    int channels;
                    if (channelsArg != null) {
                        channels = channelsArg.intValue();
                    } else {
                        channels = 2;
                    }
                    if (pcmBytes != null) {
                        // PCM de 16 bits little-endian a muestras short.
                        short[] samples = new short[pcmBytes.length / 2];
                        for (int index = 0; index < samples.length; index++) {
                            // Only the low byte is masked and the high byte keeps its sign, so
                            // bytes 0xFE, 0xFF give -2.
                            samples[index] = (short) ((pcmBytes[index * 2] & 255) | (pcmBytes[index * 2 + 1] << 8));
                        }
                        // The final argument is 0 here and 1 in pushVoicePcm; it is passed
                        // straight to nativePushPcm.
                        OboeAudio.INSTANCE.nativePushPcm(samples, samples.length / channels, sampleRate, channels, 0);
                        result.success(null);
                        return;
                    }
                    result.error("INVALID_ARGS", "pcmBytes es requerido", null);
                    return;
                case "getHardwareTimestampPacked":
                    // These getters put the native return value into the reply as is.
                    result.success(OboeAudio.INSTANCE.nativeGetHardwareTimestampPacked());
                    return;
                case "getSpeakerSongMs":
                    result.success(OboeAudio.INSTANCE.nativeGetSpeakerSongMs());
                    return;
                case "getHardwareElapsedMs":
                    result.success(OboeAudio.INSTANCE.nativeGetHardwareElapsedMs());
                    return;
                case "getOutputLatencyMs":
                    result.success(OboeAudio.INSTANCE.nativeGetOutputLatencyMs());
                    return;
                case "getSourceFramesConsumed":
                    result.success(OboeAudio.INSTANCE.nativeGetSourceFramesConsumed());
                    return;
                case "hardSync":
                    Number elapsedServer = call.argument("elapsedServerMs");
                    // elapsedServerMs is required; without it the engine is not called.
                    Long elapsedServerMs = elapsedServer != null ? Long.valueOf(elapsedServer.longValue()) : null;
                    if (elapsedServerMs != null) {
                        OboeAudio.INSTANCE.nativeHardSync(elapsedServerMs.longValue());
                        result.success(null);
                        return;
                    }
                    result.error("INVALID_ARGS", "elapsedServerMs es requerido", null);
                    return;
                case "getMusicRingFillMs":
                    result.success(OboeAudio.INSTANCE.nativeGetMusicRingFillMs());
                    return;
                case "setPlaybackRate":
                    Number rateArg = call.argument("rate");
                    float rate;
                    // A missing rate falls back to 1.0, so this case always calls the engine.
                    if (rateArg != null) {
                        rate = rateArg.floatValue();
                    } else {
                        rate = 1.0f;
                    }
                    OboeAudio.INSTANCE.nativeSetPlaybackRate(rate);
                    result.success(null);
                    return;
                case "nudge":
                    Number delta = call.argument("deltaMs");
                    // deltaMs is required; without it the engine is not called.
                    Long deltaMs = delta != null ? Long.valueOf(delta.longValue()) : null;
                    if (deltaMs != null) {
                        OboeAudio.INSTANCE.nativeNudge(deltaMs.longValue());
                        result.success(null);
                        return;
                    }
                    result.error("INVALID_ARGS", "deltaMs es requerido", null);
                    return;
                case "pushVoicePcm":
                    byte[] voiceBytes = call.argument("pcmBytes");
                    if (voiceBytes != null) {
                        // Uses the same byte-to-short conversion as pushPcmTest, but rate and
                        // channels are fixed at 48 kHz mono, so the frame count equals the sample
                        // count.
                        short[] voiceSamples = new short[voiceBytes.length / 2];
                        for (int index = 0; index < voiceSamples.length; index++) {
                            voiceSamples[index] = (short) ((voiceBytes[index * 2] & 255) | (voiceBytes[index * 2 + 1] << 8));
                        }
                        OboeAudio.INSTANCE.nativePushPcm(voiceSamples, voiceSamples.length, 48000, 1, 1);
                        result.success(null);
                        return;
                    }
                    result.error("INVALID_ARGS", "pcmBytes es requerido", null);
                    return;
                default:
                    break;
            }
        }
        // Reached for a null method name or any name not listed above.
        result.notImplemented();
    }
}

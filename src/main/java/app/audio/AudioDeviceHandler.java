/*
 * Answers Flutter method-channel calls for one of three groups chosen by kind at construction,
 * reading and writing everything through the MainActivity it was given. Group 0 builds a status
 * map from the Wi-Fi, connectivity, audio and power services, and picks the current output route
 * by priority. Each service is queried inside its own try, so one failing service only adds an
 * error key. Group 1 starts and stops local file playback, keeping one LocalPlayback on the
 * activity so that a new play first stops the old one. The remaining group reports or requests the
 * record-audio permission, parking the pending result on the activity until the grant outcome
 * arrives.
 */
package app.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.brivodor.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

/** Atiende llamadas según el tipo: estado del dispositivo, reproducción local o permiso de micrófono. */
public final class AudioDeviceHandler implements MethodCallHandler {
    /**
     * Selects the branch of onMethodCall: 0 answers device status and output route, 1 controls
     * local file playback, any other value handles the microphone permission.
     */
    public final int kind;
    /**
     * Holds the state this handler reads and replaces: the current localPlayback, the
     * permissionCallback and the permission request code.
     */
    public final MainActivity activity;

    public AudioDeviceHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Declares InterruptedException because play and stop join the previous playback thread on the
     * calling thread.
     */
    @Override
    public final void onMethodCall(MethodCall call, Result result) throws InterruptedException {
        // One instance serves one group of calls, fixed at construction, so unrelated method names
        // reach result.notImplemented() rather than another branch.
        int i = 0;
        switch (kind) {
            case 0: {
                String method = call.method;
                int index = 0;
                if (Intrinsics.areEqual(method, "get")) {
                    // Keys other than model and android are added only when their source answers,
                    // so callers must treat them as optional. A section that throws adds
                    // wifiError, transportError, audioError or thermalError with the exception
                    // message, and the sections after it still run.
                    HashMap info = new HashMap();
                    info.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                    info.put("android", Build.VERSION.RELEASE + " (sdk " + Build.VERSION.SDK_INT + ")");
                    try {
                        // The instanceof cast turns a missing or unexpected service into null, so
                        // its keys are skipped rather than an exception being thrown.
                        Object systemService = activity.getApplicationContext().getSystemService("wifi");
                        WifiManager wifiManager;
                        if (systemService instanceof WifiManager) {
                            wifiManager = (WifiManager) systemService;
                        } else {
                            wifiManager = null;
                        }
                        WifiInfo connectionInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
                        if (connectionInfo != null) {
                            int frequency = connectionInfo.getFrequency();
                            // Bands are 2400–2500 MHz for 2.4GHz, 4900–5900 for 5GHz and 5925 and
                            // up for 6GHz. For example, 5180 gives 5GHz, while 5910 falls between
                            // ranges and gives freq=5910MHz.
                            info.put("wifiBand", frequency < 2400 || frequency >= 2501 ? frequency >= 4900 && frequency < 5901 ? "5GHz" : frequency >= 5925 ? "6GHz" : "freq=" + frequency + "MHz" : "2.4GHz");
                            info.put("wifiFreqMhz", Integer.valueOf(frequency));
                            info.put("rssiDbm", Integer.valueOf(connectionInfo.getRssi()));
                            info.put("linkSpeedMbps", Integer.valueOf(connectionInfo.getLinkSpeed()));
                        }
                    } catch (Exception e) {
                        info.put("wifiError", e.getMessage());
                    }
                    try {
                        Object systemService = activity.getApplicationContext().getSystemService("connectivity");
                        ConnectivityManager connectivityManager;
                        if (systemService instanceof ConnectivityManager) {
                            connectivityManager = (ConnectivityManager) systemService;
                        } else {
                            connectivityManager = null;
                        }
                        NetworkCapabilities networkCapabilities = connectivityManager != null ? connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork()) : null;
                        // A null capabilities object, whether from no manager or no answer for the
                        // active network, is reported as none. Wi-Fi is tested before cellular and
                        // ethernet, so a network with several transports reports the first match.
                        info.put("transport", networkCapabilities == null ? "none" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other");
                    } catch (Exception e) {
                        info.put("transportError", e.getMessage());
                    }
                    try {
                        Object systemService = activity.getApplicationContext().getSystemService("audio");
                        AudioManager audioManager = systemService instanceof AudioManager ? (AudioManager) systemService : null;
                        if (audioManager != null) {
                            int mode = audioManager.getMode();
                            // The four known modes map to their names; any other value is reported
                            // as mode=N, with getMode read a second time.
                            info.put("audioMode", mode != AudioManager.MODE_NORMAL ? mode != AudioManager.MODE_RINGTONE ? mode != AudioManager.MODE_IN_CALL ? mode != AudioManager.MODE_IN_COMMUNICATION ? "mode=" + audioManager.getMode() : "IN_COMMUNICATION" : "IN_CALL" : "RINGTONE" : "NORMAL");
                            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                            ArrayList outputNames = new ArrayList(devices.length);
                            int length = devices.length;
                            while (index < length) {
                                outputNames.add(MainActivity.routeTypeName(devices[index].getType()));
                                index++;
                            }
                            // The LinkedHashSet drops repeated route names while keeping
                            // first-seen order, and a limit of -1 joins them all with commas. For
                            // example, names A, B, A become A,B.
                            info.put("audioOutputs", CollectionsKt.joinToString(CollectionsKt.toList(new LinkedHashSet(outputNames)), ",", "", "", -1, "...", null));
                            // getCommunicationDevice exists only from API 31, so older devices get
                            // no commDevice key. From 31 on, the key is none when there is no
                            // device or routeTypeName gives null.
                            if (Build.VERSION.SDK_INT >= 31) {
                                String commDevice = "none";
                                AudioDeviceInfo communicationDevice = audioManager.getCommunicationDevice();
                                if (communicationDevice != null) {
                                    String deviceName = MainActivity.routeTypeName(communicationDevice.getType());
                                    if (deviceName != null) {
                                        commDevice = deviceName;
                                    }
                                }
                                info.put("commDevice", commDevice);
                            }
                        }
                    } catch (Exception e) {
                        info.put("audioError", e.getMessage());
                    }
                    try {
                        // getCurrentThermalStatus needs API 29, so the thermal key is absent below
                        // it. A missing power service, or a status outside the listed constants,
                        // maps to ?.
                        if (Build.VERSION.SDK_INT >= 29) {
                            Object systemService = activity.getApplicationContext().getSystemService("power");
                            PowerManager powerManager = systemService instanceof PowerManager ? (PowerManager) systemService : null;
                            Integer thermalStatus = powerManager != null ? Integer.valueOf(powerManager.getCurrentThermalStatus()) : null;
                            info.put("thermal", thermalStatus == null || thermalStatus.intValue() != PowerManager.THERMAL_STATUS_NONE ? thermalStatus != null && thermalStatus.intValue() == PowerManager.THERMAL_STATUS_LIGHT ? "LIGHT" : thermalStatus != null && thermalStatus.intValue() == PowerManager.THERMAL_STATUS_MODERATE ? "MODERATE" : thermalStatus != null && thermalStatus.intValue() == PowerManager.THERMAL_STATUS_SEVERE ? "SEVERE" : thermalStatus != null && thermalStatus.intValue() == PowerManager.THERMAL_STATUS_CRITICAL ? "CRITICAL" : thermalStatus != null && thermalStatus.intValue() == PowerManager.THERMAL_STATUS_EMERGENCY ? "EMERGENCY" : thermalStatus != null && thermalStatus.intValue() == PowerManager.THERMAL_STATUS_SHUTDOWN ? "SHUTDOWN" : "?" : "NONE");
                        }
                    } catch (Exception e) {
                        info.put("thermalError", e.getMessage());
                    }
                    result.success(info);
                    return;
                }
                // Any name other than get and getOutputRoute is not implemented for this group.
                if (!Intrinsics.areEqual(method, "getOutputRoute")) {
                    result.notImplemented();
                    return;
                }
                // Stays unknown when the audio service is missing, no outputs are listed, no tier
                // matches, or any step throws.
                String route = "unknown";
                try {
                    Object services = activity.getApplicationContext().getSystemService("audio");
                    AudioManager audioManager = services instanceof AudioManager ? (AudioManager) services : null;
                    if (audioManager != null) {
                        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                        ArrayList deviceTypes = new ArrayList(devices.length);
                        int length = devices.length;
                        while (i < length) {
                            deviceTypes.add(Integer.valueOf(devices[i].getType()));
                            i++;
                        }
                        Set bluetoothTypes = SetsKt.setOf(new Integer[]{AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER, AudioDeviceInfo.TYPE_BLE_BROADCAST});
                        Set wiredTypes = SetsKt.setOf(new Integer[]{AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE});
                        // Prioridad: bluetooth, luego cableado, luego altavoz.
                        if (!deviceTypes.isEmpty()) {
                            Iterator it = deviceTypes.iterator();
                            while (it.hasNext()) {
                                if (bluetoothTypes.contains(Integer.valueOf(((Number) it.next()).intValue()))) {
                                    route = "bluetooth";
                                    break;
                                }
                            }
                        }
                        // Each later tier runs only while route is still unknown. Outputs of
                        // built-in speaker plus wired headset give wired, and adding an A2DP
                        // device gives bluetooth whatever its list position.
                        if (route.equals("unknown") && !deviceTypes.isEmpty()) {
                            Iterator it = deviceTypes.iterator();
                            while (it.hasNext()) {
                                if (wiredTypes.contains(Integer.valueOf(((Number) it.next()).intValue()))) {
                                    route = "wired";
                                    break;
                                }
                            }
                        }
                        if (route.equals("unknown") && !deviceTypes.isEmpty()) {
                            Iterator it = deviceTypes.iterator();
                            while (it.hasNext()) {
                                // The built-in speaker is only reported when no Bluetooth or
                                // wired output exists.
                                if (((Number) it.next()).intValue() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                                    route = "speaker";
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // La ruta queda como "unknown".
                }
                // Exceptions in the lookup are swallowed, so this path replies with success and a
                // route string.
                result.success(route);
                return;
            }
            case 1: {
                String action = call.method;
                if (action != null) {
                    // Switch on hashCode, with equals guarding each case so a name that only
                    // shares the hash falls through to result.notImplemented().
                    switch (action.hashCode()) {
                        case -433515093:
                            if (!action.equals("cacheDir")) {
                                break;
                            }
                            // Replies with the external files directory that play resolves
                            // filenames against, or null when getExternalFilesDir returns null.
                            File externalFilesDir = activity.getExternalFilesDir(null);
                            result.success(externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null);
                            return;
                        case 3443508:
                            if (!action.equals("play")) {
                                break;
                            }
                            // filename is relative to the external files directory; without it the
                            // call fails with code ARG.
                            String filename = call.argument("filename");
                            if (filename == null) {
                                result.error("ARG", "filename requerido", null);
                                return;
                            }
                            Number seek = call.argument("seekMs");
                            // Any numeric argument is accepted and an absent one falls back to 0.
                            // For example, seekMs 1500 passes 1500L to LocalPlayback.
                            long seekMs = (seek != null ? seek : 0).longValue();
                            File filesDir = activity.getExternalFilesDir(null);
                            // If getExternalFilesDir returned null, File ignores the null parent
                            // and resolves filename on its own.
                            File file = new File(filesDir, filename);
                            if (!file.exists()) {
                                result.error("NOFILE", "no existe: " + file.getAbsolutePath(), null);
                                return;
                            }
                            // Before the new playback is created, the previous one is told to
                            // stop. Its thread then gets up to 800 ms to finish, and its thread
                            // reference is cleared.
                            LocalPlayback previous = activity.localPlayback;
                            if (previous != null) {
                                previous.playing = false;
                                Thread thread = previous.thread;
                                if (thread != null) {
                                    thread.join(800L);
                                }
                                previous.thread = null;
                            }
                            String absolutePath = file.getAbsolutePath();
                            LocalPlayback playback = new LocalPlayback(absolutePath, seekMs);
                            // The worker is started only when the fresh instance's playing flag is
                            // false. The flag is set true before the AudioTask thread starts, and
                            // the thread is stored so a later stop or play can join it.
                            if (!playback.playing) {
                                playback.playing = true;
                                Thread playbackThread = new Thread(new AudioTask(1, playback), "BrivoDorLocalAudio");
                                playbackThread.start();
                                playback.thread = playbackThread;
                            }
                            // Published after the thread is started, so the next play or stop
                            // finds this playback to tear down.
                            activity.localPlayback = playback;
                            result.success(null);
                            return;
                        case 3540994:
                            if (!action.equals("stop")) {
                                break;
                            }
                            // Same teardown as in play; stop replies success with null even when
                            // nothing is playing.
                            LocalPlayback current = activity.localPlayback;
                            if (current != null) {
                                current.playing = false;
                                Thread thread = current.thread;
                                if (thread != null) {
                                    thread.join(800L);
                                }
                                current.thread = null;
                            }
                            activity.localPlayback = null;
                            result.success(null);
                            return;
                        default:
                            break;
                    }
                }
                // Reached for a null method name, or for any name whose hash or text matches none
                // of the three cases.
                result.notImplemented();
                return;
            }
            default: {
                String request = call.method;
                if (!Intrinsics.areEqual(request, "hasPermission")) {
                    if (Intrinsics.areEqual(request, "requestPermission")) {
                        // An already granted permission answers true at once without prompting.
                        if (activity.hasRecordAudioPermission()) {
                            result.success(Boolean.TRUE);
                        } else {
                            // The pending result is answered when the activity runs this callback
                            // with the grant outcome. Assigning it replaces any callback stored by
                            // an earlier request.
                            activity.permissionCallback = granted -> result.success(Boolean.valueOf(granted));
                            String[] permissions = {"android.permission.RECORD_AUDIO"};
                            int requestCode = activity.PERMISSION_REQUEST;
                            // Validación y filtrado de permisos antes de solicitarlos.
                            HashSet skipped = new HashSet();
                            // The array holds only RECORD_AUDIO, so the empty check and the
                            // notification check both pass through, skipped stays empty and the
                            // unfiltered array is requested.
                            if (TextUtils.isEmpty(permissions[0])) {
                                throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions)
                                        + " must not contain null or empty values");
                            }
                            if (Build.VERSION.SDK_INT < 33
                                    && TextUtils.equals(permissions[0], "android.permission.POST_NOTIFICATIONS")) {
                                skipped.add(0);
                            }
                            int size = skipped.size();
                            String[] filtered = size > 0 ? new String[1 - size] : permissions;
                            if (size > 0) {
                                if (size == 1) {
                                    return;
                                }
                                if (!skipped.contains(0)) {
                                    filtered[0] = permissions[0];
                                }
                            }
                            // Uses the activity's PERMISSION_REQUEST code; the outcome arrives
                            // later through the activity's permission result, not here.
                            activity.requestPermissions(permissions, requestCode);
                        }
                    } else {
                        result.notImplemented();
                    }
                    return;
                }
                // Reports the current grant state as a Boolean without prompting.
                result.success(Boolean.valueOf(activity.hasRecordAudioPermission()));
                return;
            }
        }
    }
}

/*
 * Robolectric tests of the device status channel. Each test sets shadow system services and then
 * reads the result through the "get" or "getOutputRoute" method, as the Dart side would. They
 * cover the Wi-Fi band named from the channel frequency, the output route chosen by priority, and
 * the status map's output list, transport, thermal state and audio mode.
 */
package com.brivodor;

import static com.brivodor.DartSide.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusTest {
  private MainActivity activity;

  @Before
  public void start() {
    // Each test gets a freshly set-up activity, so the channels are attached before any call.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * The map that "get" returns, with keys such as wifiBand, wifiFreqMhz, audioOutputs, transport,
   * thermal and audioMode.
   */
  private Map<?, ?> status() throws InterruptedException {
    return (Map<?, ?>) call(activity, "brivodor/device", "get").value;
  }

  /**
   * Replaces the shadow AudioManager's output devices with one device per type given. Calling it
   * with no types leaves the list empty.
   */
  private void outputs(int... types) {
    List<AudioDeviceInfo> devices = new ArrayList<>();
    for (int type : types) {
      devices.add(AudioDeviceInfoBuilder.newBuilder().setType(type).build());
    }
    shadowOf(activity.getSystemService(AudioManager.class)).setOutputDevices(devices);
  }

  private Object route() throws InterruptedException {
    return call(activity, "brivodor/device", "getOutputRoute").value;
  }

  @Test
  public void wifiBandFollowsTheChannelFrequency() throws Exception {
    // The pairs line up by index. 5955 is expected to read as 6GHz, while 5910 falls in no named
    // band and comes back as "freq=5910MHz". The raw frequency must come back unchanged in every
    // case.
    int[] frequencies = {2412, 5180, 5955, 5910};
    String[] bands = {"2.4GHz", "5GHz", "6GHz", "freq=5910MHz"};
    WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    for (int i = 0; i < frequencies.length; i++) {
      WifiInfo info = ShadowWifiInfo.newInstance();
      shadowOf(info).setFrequency(frequencies[i]);
      // The connection info is replaced on each pass, so every status call sees only that
      // frequency.
      shadowOf(wifi).setConnectionInfo(info);
      Map<?, ?> status = status();
      assertEquals(bands[i], status.get("wifiBand"));
      assertEquals(frequencies[i], status.get("wifiFreqMhz"));
    }
  }

  @Test
  public void outputRoutePrefersBluetoothThenWiredThenSpeaker() throws Exception {
    // The list order does not decide the route. Bluetooth wins while it is present, then a wired
    // or USB headset, then the speaker, and an empty list gives "unknown".
    outputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
    assertEquals("bluetooth", route());
    outputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_USB_HEADSET);
    assertEquals("wired", route());
    outputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    assertEquals("speaker", route());
    outputs();
    assertEquals("unknown", route());
  }

  @Test
  public void statusListsEachOutputTypeOnceAndNamesTransportAndThermal() throws Exception {
    // The duplicate A2DP entry must appear only once. The names keep the order each type is first
    // seen: speaker, bt_a2dp, usb_headset.
    outputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_USB_HEADSET);
    ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    // With both cellular and Wi-Fi on the active network, the expected transport is "wifi".
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    shadowOf(activity.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);

    Map<?, ?> status = status();
    assertEquals("speaker,bt_a2dp,usb_headset", status.get("audioOutputs"));
    assertEquals("wifi", status.get("transport"));
    assertEquals("SEVERE", status.get("thermal"));
    // No audio mode is set on the shadow, so the default NORMAL is expected.
    assertEquals("NORMAL", status.get("audioMode"));

    // With no active network left, the transport must read "none".
    shadowOf(connectivity).setDefaultNetworkActive(false);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertEquals("none", status().get("transport"));
  }
}

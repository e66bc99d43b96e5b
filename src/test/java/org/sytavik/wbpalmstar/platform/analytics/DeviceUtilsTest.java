/*
 * Checks DeviceUtils under Robolectric: the stored soft token, MD5, token remapping, map and time
 * formatting, the app version label, network type names, and the recursive delete that spares
 * given paths.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private Application app;

  @Before
  public void setUp()
  {
    app = RuntimeEnvironment.getApplication();
    // The permission is granted so DeviceUtils calls that need it are not refused in the shadow
    // app.
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    // from N on, world-readable preferences throw
    app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
  }

  @Test
  public void softTokenIsKeptAndDependsOnAppId()
  {
    // The first call makes a 32-digit lowercase hex token and saves it under "softToken" in
    // prefs1.
    String token = DeviceUtils.getSoftToken(app, "app1", "prefs1");
    assertTrue(token.matches("[0-9a-f]{32}"));
    assertEquals(token, app.getSharedPreferences("prefs1", Context.MODE_PRIVATE)
        .getString("softToken", null));
    // Same preferences file, different app id, same token: the app id matters only when the token
    // is first made. A new file with another id at the next line gives a different token.
    assertEquals(token, DeviceUtils.getSoftToken(app, "other", "prefs1"));
    assertNotEquals(token, DeviceUtils.getSoftToken(app, "app2", "prefs2"));
  }

  @Test
  public void stringHelpersGiveKnownValues()
  {
    // "abc" is the standard MD5 test input.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceUtils.md5Hex("abc"));
    // The parts are joined before hashing and a null part is skipped; no parts at all give null.
    assertEquals(DeviceUtils.md5Hex("abc"), DeviceUtils.md5Hex("a", null, "bc"));
    assertNull(DeviceUtils.md5Hex());
    // Only the last input digit differs from the all-zero case below and only the first output
    // digit differs, so output runs in reverse input order. A 32-digit input comes back grouped
    // 8-4-4-4-12 with hyphens, while the hyphen in a short input is not kept.
    assertEquals("d904", DeviceUtils.remapToken("12-3a"));
    assertEquals("42222222-2222-2222-2222-222222222222",
        DeviceUtils.remapToken("00000000000000000000000000000001"));
    Map<String, Integer> map = new LinkedHashMap<>();
    map.put("a", 1);
    map.put("b", 2);
    // Entries are written as key:value joined by commas in the map's iteration order; null gives
    // "".
    assertEquals("a:1,b:2", DeviceUtils.mapToString(map));
    assertEquals("", DeviceUtils.mapToString(null));
    // Month, day and time fields may be one or two digits, so no zero padding is required.
    assertTrue(DeviceUtils.currentTime().matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"));
  }

  @Test
  public void appVersionLabelReadsTheManifest()
  {
    // The label is the app name and version name joined by ";", and the name is also cached under
    // "appName".
    assertEquals("Analytics;1.0", DeviceUtils.appVersionLabel(app, "prefs"));
    assertEquals("Analytics", app.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        .getString("appName", null));
  }

  @Test
  public void networkTypeNamesTheConnection()
  {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    // The active network is set on the shadow before each call, because networkType reads it on
    // every call. EDGE is named "GPRS", HSPA is named "3G", and no active network gives null.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    assertEquals("WIFI", DeviceUtils.networkType(app));
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
    assertEquals("GPRS", DeviceUtils.networkType(app));
    shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
    assertEquals("3G", DeviceUtils.networkType(app));
    shadowOf(cm).setActiveNetworkInfo(null);
    assertNull(DeviceUtils.networkType(app));
  }

  @Test
  public void deleteExceptEmptiesTheFolderButTheExceptions() throws Exception
  {
    // Builds root/a, root/sub/b and root/keep/c.
    File root = temp.newFolder("root");
    File skipped = new File(root, "keep");
    assertTrue(new File(root, "sub").mkdir() && skipped.mkdir());
    assertTrue(new File(root, "a").createNewFile() && new File(root, "sub/b").createNewFile()
        && new File(skipped, "c").createNewFile());
    // Sparing root and keep deletes a and sub but leaves keep and its file, so one entry remains.
    DeviceUtils.deleteExcept(root, root.getPath(), skipped.getPath());
    assertTrue(new File(skipped, "c").exists());
    assertEquals(1, root.list().length);
    DeviceUtils.deleteExcept(root, new File(skipped, "c").getPath(), "");
    assertTrue(new File(skipped, "c").exists());
    // With nothing spared, root itself is removed as well.
    DeviceUtils.deleteExcept(root, "", "");
    assertFalse(root.exists());
  }
}

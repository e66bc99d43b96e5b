/*
 * Static helpers for device and app information: the current time, network type, the app label and
 * version, a device token cached in shared preferences, token remapping, map formatting, MD5 hex
 * digests and recursive file deletion. getSoftToken builds its token by passing readCpuSerial's
 * result and system identifiers to md5Hex. No state is kept between calls except the preferences
 * written by appVersionLabel and getSoftToken.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

public final class DeviceUtils
{

  /**
   * Time.month is zero-based, hence the +1; no field is zero-padded, so nine past seven renders as
   * "7:9:…", not "07:09".
   */
  public static String currentTime()
  {
    Time time = new Time();
    time.setToNow();
    return time.year + "-" + (time.month + 1) + "-" + time.monthDay + " "
        + time.hour + ":" + time.minute + ":" + time.second;
  }

  /**
   * Returns "WIFI", "GPRS" or "3G"; null for a null context, no connectivity service, no active or
   * available network, any other type or mobile subtype, or a SecurityException.
   */
  public static String networkType(Context context)
  {
    String network = null;
    if (context == null)
    {
      return network;
    }
    ConnectivityManager cm = null;
    NetworkInfo networkInfo = null;
    try
    {
      cm = (ConnectivityManager) context.getApplicationContext()
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null)
      {
        return network;
      }
      networkInfo = cm.getActiveNetworkInfo();

      if (networkInfo == null || !networkInfo.isAvailable())
      {
        return network;
      }

      switch (networkInfo.getType())
      {
        case ConnectivityManager.TYPE_WIFI:
          network = "WIFI";
          break;
        case ConnectivityManager.TYPE_MOBILE:
          TelephonyManager telephonyManager = (TelephonyManager) context
              .getSystemService(Context.TELEPHONY_SERVICE);
          int subType = telephonyManager.getNetworkType();
          switch (subType)
          {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
              network = "GPRS";
              break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
              network = "3G";
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
    }
    catch (SecurityException e)
    {
      return network;
    }
    return network;
  }

  /**
   * Returns "label;versionName" and, as a side effect, stores the label under "appName" in the
   * named preferences; null if the package lookup fails.
   */
  public static String appVersionLabel(Context context, String preName)
  {
    String type = null;
    PackageManager manager = context.getPackageManager();
    try
    {
      PackageInfo info = manager.getPackageInfo(context.getPackageName(),
          PackageManager.GET_CONFIGURATIONS);
      String appName = info.applicationInfo.loadLabel(
          context.getPackageManager()).toString();
      SharedPreferences sp = context.getSharedPreferences(preName,
          Context.MODE_PRIVATE);
      Editor editor = sp.edit();
      editor.putString("appName", appName);
      editor.commit();
      String appVer = info.versionName;
      type = appName + ";" + appVer;
    }
    catch (NameNotFoundException e)
    {
      e.printStackTrace();
    }
    return type;
  }

  /**
   * The token is computed once and then served from the "softToken" preference. An exception stops
   * collection, so the fields after the failing call, the app id included, stay null and are
   * hashed as empty strings.
   */
  public static String getSoftToken(Context context, String appId,
      String preName)
  {
    SharedPreferences sp = context.getSharedPreferences(preName,
        Context.MODE_PRIVATE);
    String softToken = sp.getString("softToken", null);
    if (softToken == null)
    {
      String mac = null;
      String deviceId = null;
      String cpuSerial = null;
      String tokenAppId = null;
      try
      {
        WifiManager wifi = (WifiManager) context
            .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        mac = info.getMacAddress();
        TelephonyManager telephone = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = telephone.getDeviceId();
        cpuSerial = readCpuSerial();
        tokenAppId = appId;
      }
      catch (Exception e)
      {
      }

      softToken = md5Hex(mac, deviceId, cpuSerial, tokenAppId);

      Editor editor = sp.edit();
      editor.putString("softToken", softToken);
      editor.commit();
    }
    return softToken;
  }

  /**
   * Strips dashes, reverses the characters, inserts a dash before reversed positions 8, 12, 16 and
   * 20, then maps each lowercase hex digit through the two tables; other characters pass through.
   * Example: "a-1" becomes "a1", then "1a", then '1'→numbers[1]='4' and 'a'→letters[0]='d', giving
   * "4d".
   */
  public static String remapToken(String token)
  {
    char[] letters = { 'd', 'b', 'e', 'a', 'f', 'c' };
    char[] numbers = { '2', '4', '0', '9', '7', '1', '5', '8', '3', '6' };
    String tokenSource = "";
    for (int i = 0; i < token.length(); i++)
    {
      if (token.charAt(i) == '-')
      {
        continue;
      }
      tokenSource += token.charAt(i);
    }
    token = "";
    for (int i = 0; i < tokenSource.length(); i++)
    {
      if (i == 8 || i == 12 || i == 16 || i == 20)
      {
        token += "-";
      }
      token += tokenSource.charAt(tokenSource.length() - i - 1);
    }
    tokenSource = "";
    for (int i = 0; i < token.length(); i++)
    {
      int c = token.charAt(i);
      if (c >= 'a' && c <= 'f')
      {
        c = letters[c - 'a'];
      }
      else if (c >= '0' && c <= '9')
      {
        c = numbers[c - '0'];
      }
      tokenSource += (char) c;
    }
    return tokenSource;
  }

  /**
   * Produces "k1:v1,k2:v2" in the map's iteration order; an empty string for a null or empty map.
   */
  public static String mapToString(Map map)
  {
    String mapTemp = "";
    if (map != null)
    {
      Iterator it = map.keySet().iterator();
      while (it.hasNext())
      {
        Object obj = it.next();
        if ("".equals(mapTemp))
        {
          mapTemp += obj + ":" + map.get(obj);
        }
        else
        {
          mapTemp += "," + obj + ":" + map.get(obj);
        }
      }
    }
    return mapTemp;
  }

  /**
   * The digest is fed every argument in turn with no separator, so ("ab","c") and ("a","bc") hash
   * alike; null arguments count as empty. Returns 32 lowercase hex characters, or null for no
   * arguments or a missing algorithm.
   */
  public static String md5Hex(String... args)
  {
    if (args == null || args.length == 0)
    {
      return null;
    }
    MessageDigest md5 = null;
    String res = null;
    try
    {
      md5 = MessageDigest.getInstance("MD5");

      md5.reset();
      for (String arg : args)
      {
        if (arg == null)
        {
          arg = "";
        }
        md5.update(arg.getBytes());
      }
      byte[] digestBytes = md5.digest();
      int j;
      StringBuffer hexString = new StringBuffer();
      // Each byte is masked to 0–255 and left-padded, so 0x0A gives "0a" rather than "a".
      for (int i = 0; i < digestBytes.length; i++)
      {
        j = digestBytes[i] & 0xFF;
        if (j < 0x10)
          hexString.append("0");
        hexString.append(Integer.toHexString(j));
      }
      res = hexString.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    }
    return res;

  }

  /**
   * Deletes file or the whole tree under it, keeping the path exceptFile and skipping the child
   * extendZipPath entirely. A directory that still holds either stays, because File.delete fails
   * on a non-empty directory.
   */
  public static void deleteExcept(File file, String exceptFile,
      String extendZipPath)
  {
    if (!file.exists())
    {
      return;
    }

    if (file.isFile() && !exceptFile.equals(file.getPath()))
    {
      file.delete();
    }
    else if (file.isDirectory())
    {
      // listFiles returns null if the directory cannot be read.
      File[] children = file.listFiles();
      for (int i = 0; i < children.length; i++)
      {
        if (!extendZipPath.equals(children[i].getPath()))
        {
          deleteExcept(children[i], exceptFile, extendZipPath);
        }
      }
    }
    if (!exceptFile.equals(file.getPath()))
    {
      file.delete();
    }
  }

  /**
   * Runs cat on /proc/cpuinfo and returns the trimmed text after the first colon of the first line
   * containing "Serial". Returns the preset default if no such line exists or reading fails.
   */
  private static String readCpuSerial()
  {
    String serialNumber = "0000000000000000";
    try
    {
      Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
      InputStreamReader ir = new InputStreamReader(process.getInputStream());
      LineNumberReader input = new LineNumberReader(ir);
      String line = "";
      while (line != null)
      {
        line = input.readLine();
        if (line == null)
          break;
        if (line.indexOf("Serial") >= 0)
        {
          serialNumber = line.substring(line.indexOf(":") + 1,
              line.length()).trim();
          break;
        }
      }
      input.close();
      process.destroy();
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    return serialNumber;
  }

}

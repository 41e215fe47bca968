/*
 * Supplies a device identifier computed once and cached in a static field, and an OAID that is set
 * from outside and falls back to that identifier.
 */
package com.normetix.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class Device {
  private static String sID;

  /*** 优先使用ANDROID_ID，无效时由设备信息生成
   * @return 设备唯一ID
   */
  public synchronized static String id(Context context) {
    if (sID == null) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        sID = androidId;
        // A null ANDROID_ID or one equal to this fixed value is replaced by a nine-character ID:
        // "35" followed by seven digits, each a field length mod 10; e.g. BRAND "google"
        // contributes 6.
        if(sID==null || "9774d56d682e549c".equals(sID))
        {
          String supportedAbi = Build.SUPPORTED_ABIS.length >=1 ? Build.SUPPORTED_ABIS[0] : "";
          sID = "35"+ //首位固定35
                  (Build.BOARD.length() %10)+
                  (Build.BRAND.length() %10)+
                  (supportedAbi.length() % 10)+
                  (Build.DEVICE.length() % 10)+
                  (Build.MANUFACTURER.length() % 10)+
                  (Build.MODEL.length() % 10)+
                  (Build.PRODUCT.length() % 10);
        }
      }
    return sID;
  }

  private static String oaid;

  public static void setOaid(String oaid) {
    Device.oaid = oaid;
  }

  public static String getOaid(Context context) {
    if (oaid == null || oaid.isEmpty()) {
      return id(context);
    }
    return oaid;
  }
}

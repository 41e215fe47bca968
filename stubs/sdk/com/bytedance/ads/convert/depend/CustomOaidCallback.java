// Stand-in for the BDConvert SDK's OAID callback (not served by any registry): the app supplies the OAID when asked.
package com.bytedance.ads.convert.depend;

public interface CustomOaidCallback {
    String get();
}

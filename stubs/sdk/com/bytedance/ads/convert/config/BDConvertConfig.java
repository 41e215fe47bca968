// Stand-in for the BDConvert SDK's config (not served by any registry): auto launch event, logging and the OAID callback.
package com.bytedance.ads.convert.config;

import com.bytedance.ads.convert.depend.CustomOaidCallback;

public class BDConvertConfig {
    private boolean autoSendLaunchEvent = true;
    private boolean enableLog;
    private CustomOaidCallback customOaidCallback;

    public void setAutoSendLaunchEvent(boolean autoSendLaunchEvent) {
        this.autoSendLaunchEvent = autoSendLaunchEvent;
    }

    public boolean isAutoSendLaunchEvent() {
        return autoSendLaunchEvent;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public void setCustomOaidCallback(CustomOaidCallback customOaidCallback) {
        this.customOaidCallback = customOaidCallback;
    }

    public CustomOaidCallback getCustomOaidCallback() {
        return customOaidCallback;
    }
}

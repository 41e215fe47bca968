// Stand-in for the AnyThink mediation API's load listener of a custom adapter (not served by any registry).
package com.anythink.core.api;

public interface ATCustomLoadListener {
    void onAdCacheLoaded();

    void onAdLoadError(String code, String message);
}

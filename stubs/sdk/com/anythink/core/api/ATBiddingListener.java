// Stand-in for the AnyThink mediation API's C2S bidding listener (not served by any registry).
package com.anythink.core.api;

public interface ATBiddingListener {
    void onC2SBiddingResultWithCache(ATBiddingResult result, Object cache);
}

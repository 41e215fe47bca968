// Stand-in for the TurboAd ad SDK's ad info (not served by any registry): names the placement an ad came from.
package com.engine.turbo.tn;

public class MKAdInfo {
    private final String placementId;

    public MKAdInfo(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}

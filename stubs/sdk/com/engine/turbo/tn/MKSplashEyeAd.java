// Stand-in for the TurboAd ad SDK's splash-eye ad (not served by any registry): the stand-in never makes one and reports null.
package com.engine.turbo.tn;

public class MKSplashEyeAd {
}

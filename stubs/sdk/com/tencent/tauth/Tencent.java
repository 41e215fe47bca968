// Stand-in for the Tencent QQ open SDK (not served by any registry): a local sign-in that issues a new token and its derived openid.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Tencent {
    public static final long EXPIRES_IN = 7776000; // seconds (90 days)
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String appId;
    private final Context context;
    private volatile String accessToken;
    private volatile long expiresAt;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    public boolean isQQInstalled(Context context) {
        try {
            (context != null ? context : this.context).getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Completes on the main thread with {access_token, openid, expires_in}. The access_token is 32 random
     * hex digits (upper case); the openid is {@link #openIdFor(String)} of it.
     */
    public void login(Activity activity, String scope, IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity == null) {
                listener.onError(new UiError(-1, "activity is null"));
                return;
            }
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            String token = hex(bytes);
            try {
                JSONObject response = new JSONObject()
                        .put("access_token", token)
                        .put("openid", openIdFor(token))
                        .put("expires_in", EXPIRES_IN);
                accessToken = token;
                expiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000;
                listener.onComplete(response);
            } catch (JSONException e) {
                listener.onError(new UiError(-2, e.getMessage()));
            }
        });
    }

    /**
     * The openid of an access token, the rule the graph stand-in server shares: the first 32 hex digits
     * (upper case) of SHA-1 over the UTF-8 bytes of "openid:" + accessToken.
     */
    public static String openIdFor(String accessToken) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(("openid:" + accessToken).getBytes(StandardCharsets.UTF_8));
            return hex(digest).substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // The stand-in's login finishes without an activity result, so there is nothing to hand on.
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}

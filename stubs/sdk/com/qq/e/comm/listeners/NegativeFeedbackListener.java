// Stand-in for the GDT ads SDK's negative-feedback listener (not served by any registry).
package com.qq.e.comm.listeners;

public interface NegativeFeedbackListener {
    void onComplainSuccess();
}

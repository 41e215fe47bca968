package com.normetix.push

import android.content.Context

/**
 * A phone maker's push service. PushModule creates the client of the configured platform by name and
 * hands each token it reports to JavaScript.
 */
interface VendorPushClient {
    fun initialize(context: Context, onToken: (String) -> Unit)
}

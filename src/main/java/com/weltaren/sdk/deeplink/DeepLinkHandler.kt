/*
 * Keeps one app-wide listener; notify passes each deep link to the last one set, or drops it.
 */
package com.weltaren.sdk.deeplink

object DeepLinkHandler {

    private var deepLinkListener: DeepLinkListener? = null

    fun setListener(listener: DeepLinkListener) {
        deepLinkListener = listener
    }

    fun notify(deepLink: DeepLink) {
        deepLinkListener?.onDeepLinkEvent(deepLink)
    }

}

/*
 * Callback the app implements to receive deep links from DeepLinkHandler.
 */
package com.weltaren.sdk.deeplink

interface DeepLinkListener {

    fun onDeepLinkEvent(deepLink: DeepLink)

}

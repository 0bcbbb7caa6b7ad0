/*
 * Stand-in of the Play Store's install-referrer service (com.android.vending's
 * GetInstallReferrerService), which is not on this machine: a binder on the installreferrer AAR's
 * IGetInstallReferrerService.Stub that answers each client request with the referrer details it was
 * given. The example host installs it as a phone has the Play Store.
 */
package com.weltaren.stubs

import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import java.util.concurrent.CopyOnWriteArrayList

class PlayStoreInstallReferrerService(
    private val referrer: String,
    private val clickSeconds: Long,
    private val installBeginSeconds: Long,
    private val instant: Boolean,
) : IGetInstallReferrerService.Stub() {

    /** The package name of each request, in order. */
    val requests = CopyOnWriteArrayList<String?>()

    override fun c(request: Bundle): Bundle {
        requests.add(request.getString("package_name"))
        return Bundle().apply {
            putString("install_referrer", referrer)
            putLong("referrer_click_timestamp_seconds", clickSeconds)
            putLong("install_begin_timestamp_seconds", installBeginSeconds)
            putLong("referrer_click_timestamp_server_seconds", clickSeconds)
            putLong("install_begin_timestamp_server_seconds", installBeginSeconds)
            putBoolean("google_play_instant", instant)
        }
    }
}

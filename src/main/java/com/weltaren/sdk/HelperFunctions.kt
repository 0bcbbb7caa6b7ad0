package com.weltaren.sdk

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.Display
import androidx.core.content.ContextCompat
import java.util.ArrayList

/**
 * Returns the type of the device network (WiFi, Mobile Data, etc.)
 */
@SuppressLint("MissingPermission")
fun Context.getNetworkType(): String {
    val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val isPermissionGranted = this.isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE)
    // ACCESS_NETWORK_STATE is checked before reading activeNetwork, which needs it; a missing
    // permission comes back as a readable message string instead of an exception.
    if (!isPermissionGranted) return "Missing permission to access network state"

    val network = connectivityManager.activeNetwork
    if (network == null) return "No network available"

    // Capabilities can still be null if the network drops after activeNetwork returned it, so this
    // reports the same message as having no network.
    val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return "No network available"

    // WiFi is tested first, so a network with both WiFi and cellular transports reports "WiFi";
    // Ethernet, VPN and other transports give "Unknown".
    return when {
        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile Data"
        else -> "Unknown"
    }
}

/**
 * Checks if the specified permission is granted.
 *
 * @param permission The permission to check.
 */
fun Context.isPermissionGranted(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Returns the network operator name and the network type.
 */
fun Context.getNetworkInfo(): NetworkInfo {
    val telephonyManager = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // The !! throws NullPointerException if the platform returns null for the operator name.
    val networkOperatorName = telephonyManager.networkOperatorName!!
    val networkType = this.getNetworkType()
    return NetworkInfo(
        networkOperatorName = networkOperatorName,
        networkType = networkType
    )
}

// Booleans are stored as 1/0 ints; values of other types are skipped.
internal fun <T> Map<String, T>.toBundle(): Bundle {
    val bundle = Bundle()
    for ((key, value) in this) {
        // String must stay ahead of CharSequence or strings would be dropped; unmatched branches
        // yield null and put nothing.
        when (value) {
            is Int -> bundle.putInt(key, value)
            is String -> bundle.putString(key, value)
            is Boolean -> bundle.putInt(key, if (value) 1 else 0)
            is Float -> bundle.putFloat(key, value)
            is Double -> bundle.putDouble(key, value)
            is Long -> bundle.putLong(key, value)
            is Char -> bundle.putChar(key, value)
            is Byte -> bundle.putByte(key, value)
            is Short -> bundle.putShort(key, value)
            is CharSequence -> null
            is Array<*> -> null
            is ArrayList<*> -> null
            is Bundle -> null
            else -> null
        }
    }
    return bundle
}

/**
 * Returns the ABIs the device's CPU supports, most preferred first, e.g. "arm64-v8a, armeabi-v7a".
 */
fun getCpuInfo(): String = Build.SUPPORTED_ABIS.joinToString()

/**
 * Returns the bits per pixel of the default display's pixel format.
 */
@Suppress("DEPRECATION")
fun getDeviceColorDepth(context: Context): Int {
    val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    val pixelFormat = PixelFormat()
    PixelFormat.getPixelFormatInfo(displayManager.getDisplay(Display.DEFAULT_DISPLAY).pixelFormat, pixelFormat)
    return pixelFormat.bitsPerPixel
}

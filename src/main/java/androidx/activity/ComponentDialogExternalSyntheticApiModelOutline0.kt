/*
 * Groups static helpers that each build one Android framework object, or read or write one
 * property, by passing their arguments straight to a single constructor or accessor. The methods
 * share no state and need no call order. Nullable parameters narrowed with !! throw
 * NullPointerException on null before the framework call runs.
 */
package androidx.activity

import android.app.job.JobWorkItem
import android.app.slice.Slice
import android.app.slice.SliceSpec
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.hardware.camera2.params.InputConfiguration
import android.hardware.camera2.params.OutputConfiguration
import android.net.Uri
import android.util.Size
import android.view.ContextThemeWrapper
import android.window.OnBackInvokedDispatcher

object ComponentDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun newJobWorkItem(
        intent: Intent?,
    ): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun copySliceBuilder(
        sliceBuilder: Slice.Builder?,
    ): Slice.Builder {
        return Slice.Builder(sliceBuilder!!)
    }

    @JvmStatic
    fun newSliceBuilder(
        uri: Uri?,
        spec: SliceSpec?,
    ): Slice.Builder {
        return Slice.Builder(uri!!, spec!!)
    }

    @JvmStatic
    fun newSliceSpec(
        type: String?,
        revision: Int,
    ): SliceSpec {
        return SliceSpec(type!!, revision)
    }

    @JvmStatic
    fun newInputConfiguration(
        width: Int,
        height: Int,
        format: Int,
    ): InputConfiguration {
        return InputConfiguration(width, height, format)
    }

    @JvmStatic
    fun newOutputConfiguration(
        surfaceSize: Size?,
        surfaceClass: Class<*>?,
    ): OutputConfiguration {
        return OutputConfiguration(surfaceSize!!, surfaceClass!!)
    }

    @JvmStatic
    fun newContextThemeWrapper(
        context: Context?,
        theme: Resources.Theme?,
    ): ContextThemeWrapper {
        // Unlike most nullable parameters here, context and theme are passed on without !!, so a
        // null reaches the framework constructor itself.
        return ContextThemeWrapper(context, theme)
    }

    @JvmStatic
    fun getDialogBackDispatcher(
        dialog: ComponentDialog?,
    ): OnBackInvokedDispatcher {
        return dialog!!.onBackInvokedDispatcher
    }

    // Intentionally empty.
    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun setColorMode(
        configuration: Configuration,
        value: Int,
    ) {
        // Writes into the caller's Configuration and returns nothing, so the change is seen only
        // through that same instance.
        configuration.colorMode = value
    }

    // Intentionally empty.
    @JvmStatic
    fun noOpSecond() {
    }
}

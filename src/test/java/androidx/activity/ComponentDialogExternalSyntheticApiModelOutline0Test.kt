/*
 * Checks that each Factories method builds or reads the platform object from exactly the arguments
 * it is given, and that a null argument throws NullPointerException. The first test passes known
 * values and reads them back off the results; the second runs each call with one null in turn.
 */
package androidx.activity

import android.app.slice.SliceSpec
import android.content.Intent
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.net.Uri
import android.util.Size
import androidx.activity.ComponentDialogExternalSyntheticApiModelOutline0 as Factories
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class ComponentDialogExternalSyntheticApiModelOutline0Test {

    @Test
    fun factoriesBuildTheirPlatformObjects() {
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent("work")
        // The work item keeps the very intent it was built with.
        assertSame(intent, Factories.newJobWorkItem(intent).intent)

        val spec = Factories.newSliceSpec("list", 2)
        assertEquals("list", spec.type)
        assertEquals(2, spec.revision)
        val uri = Uri.parse("content://slices/1")
        val builder = Factories.newSliceBuilder(uri, spec)
        // The copy builds a child slice under the parent's uri.
        assertEquals("content://slices/1/_gen/0", Factories.copySliceBuilder(builder).build().uri.toString())

        val input = Factories.newInputConfiguration(640, 480, ImageFormat.YUV_420_888)
        assertEquals(640, input.width)
        assertEquals(480, input.height)
        assertEquals(ImageFormat.YUV_420_888, input.format)
        // Only non-null is checked for the output configuration.
        assertNotNull(Factories.newOutputConfiguration(Size(640, 480), SurfaceTexture::class.java))

        val theme = context.resources.newTheme()
        assertSame(theme, Factories.newContextThemeWrapper(context, theme).theme)
        val dialog = ComponentDialog(context)
        // The factory must return the dialog's own dispatcher instance.
        assertSame(dialog.onBackInvokedDispatcher, Factories.getDialogBackDispatcher(dialog))

        val configuration = Configuration()
        Factories.setColorMode(configuration, Configuration.COLOR_MODE_HDR_YES)
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode)
    }

    @Test
    fun nullArgumentsThrowBeforeBuilding() {
        val spec = SliceSpec("list", 1)
        // Each lambda passes null in one argument position while the other arguments are valid.
        listOf(
            { Factories.copySliceBuilder(null) },
            { Factories.newSliceBuilder(null, spec) },
            { Factories.newSliceBuilder(Uri.EMPTY, null) },
            { Factories.newSliceSpec(null, 1) },
            { Factories.newOutputConfiguration(null, SurfaceTexture::class.java) },
            { Factories.getDialogBackDispatcher(null) },
        ).forEach { factory ->
            try {
                factory()
                // An AssertionError is not a NullPointerException, so it escapes the catch below
                // and fails the test when a call returns normally.
                throw AssertionError("expected NullPointerException")
            } catch (expected: NullPointerException) {
            }
        }
    }
}

package us.lordelin.gamepadnighttv.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import us.lordelin.gamepadnighttv.LauncherDriver

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = LauncherDriver.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherStartTest {
    @Test
    fun launchingFromTheTvHomeShowsTheBundledShelf() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLeanbackLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = LauncherDriver.start(launch).get()
        val launcher = LauncherDriver(activity)

        val texts = launcher.texts()
        assertEquals("Reflex Race", launcher.hero())
        assertTrue(texts.containsAll(listOf("Play now", "Favorite", "Recently Added", "Party Mode", "3 Games")))
        assertFalse("an empty section is hidden", "Continue Playing" in texts)

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/launcher.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

package us.lordelin.gamepadnighttv.launcher

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import us.lordelin.gamepadnighttv.LauncherDriver

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = LauncherDriver.SCREEN)
class RegistryRefreshTest {
    private lateinit var server: Process

    /** Starts the registry server's stand-in, serving [folder], and returns its request log. */
    private fun serve(folder: String) = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/RegistryServer.java",
        "target/stub-registry.p12", "changeit", folder,
    ).redirectErrorStream(true).start().let { process ->
        server = process
        process.inputStream.bufferedReader().also { log -> assertTrue(log.readLine().startsWith("serving")) }
    }

    @After
    fun stopServer() {
        server.destroy()
        server.waitFor()
    }

    /** Starts the launcher and waits for its view model's registry fetch to end. */
    private fun launcherAfterTheFetch(): LauncherDriver {
        val activity = LauncherDriver.start().get()
        val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        runBlocking { viewModel.viewModelScope.coroutineContext.job.children.forEach { it.join() } }
        return LauncherDriver(activity)
    }

    @Test
    fun theLauncherShowsTheServersGames() {
        serve("stubs")
        val launcher = launcherAfterTheFetch()

        assertEquals("Star Catcher Duo", launcher.hero())
        assertTrue("4 Games" in launcher.texts())
        assertTrue(launcher.cards("Star Catcher Duo").any { "2 players · 2 min" in it })
    }

    @Test
    fun aRegistryThatDoesNotParseKeepsTheBundledGames() {
        File("target/broken-registry/gamepad-night-tv").mkdirs()
        File("target/broken-registry/gamepad-night-tv/games.json").writeText("""{"categories": [], "games": [{"slug": "half"}]}""")
        val log = serve("target/broken-registry")
        val launcher = launcherAfterTheFetch()

        assertEquals("GET /gamepad-night-tv/games.json 200", log.readLine())
        assertTrue("3 Games" in launcher.texts())
        assertEquals("Reflex Race", launcher.hero())
    }
}

/*
 * Runs the built plug-in jar in one BungeeHost shared by every test, gives it the token once
 * through its console and waits until the plug-in's Info holds the panel's data before any test
 * runs. Each test drives the proxy with console lines and waits for printed text, calling mark
 * first so that await only matches output printed after that point.
 */
package io.torranix.tests

import io.torranix.stubs.BungeeHost
import io.torranix.tests.Output.await
import io.torranix.tests.Output.mark
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** What ProxyMain does itself, as the proxy stand-in loads it; the jobs it shares with ServerMain are tested there. */
class ProxyJobsTest {
    companion object {
        private val folder = Files.createTempDirectory("proxy").toFile()
        private lateinit var proxy: BungeeHost

        @JvmStatic
        @BeforeAll
        fun start() {
            TestPanel.panel
            proxy = BungeeHost(pluginJar, folder)
            proxy.console("torranix token $TOKEN")
            // Info is looked up through the class loader of the loaded Torranix plugin, so the
            // value read is the one that plug-in instance sets.
            waitFor("Info not loaded") { info(proxy.pluginManager.getPlugin("Torranix").javaClass.classLoader) != null }
        }

        @JvmStatic
        @AfterAll
        fun stop() = proxy.stop()
    }

    @Test
    fun `the token is saved in config yml`() {
        assertTrue(File(folder, "plugins/Torranix/config.yml").readText().contains("serverToken: $TOKEN"))
    }

    @Test
    fun `logins wait for the panel's check through the login intent`() {
        mark()
        proxy.console("join Griefer")
        await("[refused Griefer] You are banned from this community.")
        proxy.console("join Notch")
        await("Notch joined the proxy")
        // NOTCH is the UUID that nameUUIDFromBytes gives for OfflinePlayer:Notch, so this also
        // checks the identifier sent in the form body.
        await("POST check-player name=Notch&identifier=$NOTCH")
    }

    @Test
    fun `torranix is for the console only, vactarlink for players only`() {
        mark()
        proxy.console("join Alex")
        await("Alex joined the proxy")
        proxy.console("as Alex /torranix")
        await("[to Alex] [Torranix] You do not have access to this command.")
        proxy.console("torranix")
        await("[Torranix] Usage: torranix <subCommand>.")
        proxy.console("vactarlink")
        await("[Torranix] Only players can use this command.")
        proxy.console("as Alex /vactarlink")
        await("[to Alex] [Torranix] Generating your link code...")
    }
}

package io.torranix.tests

import io.torranix.stubs.BukkitHost
import io.torranix.stubs.Panel
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.util.UUID
import kotlin.concurrent.thread

const val TOKEN = "test-token"
val NOTCH: String = UUID.nameUUIDFromBytes("OfflinePlayer:Notch".toByteArray()).toString()
val pluginJar = File(System.getProperty("plugin.jar"))

/** Waits up to 15 seconds for [condition], then fails with [what]. */
fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { what }
        Thread.sleep(20)
    }
}

/** What the hosts, the plug-in and the panel print, kept so tests can wait for it. */
object Output {
    private val printed = StringBuffer()
    @Volatile private var mark = 0

    init {
        val console = System.out
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

            override fun write(b: ByteArray, off: Int, len: Int) {
                console.write(b, off, len)
                printed.append(String(b, off, len))
            }
        }, true))
    }

    /** Later awaits look only at what is printed from now on. */
    fun mark() {
        mark = printed.length
    }

    /** Waits until [text] has been printed since the mark, and returns the rest of its line. */
    fun await(text: String): String {
        waitFor("Not printed: $text") { printed.indexOf(text, mark) >= 0 }
        return printed.substring(printed.indexOf(text, mark) + text.length).substringBefore("\n")
    }
}

/** The panel's info held by the plug-in that [loader] loaded; null until it is loaded. */
fun info(loader: ClassLoader): Any? =
    loader.loadClass("io.torranix.minecraft.Info").getDeclaredField("value").apply { isAccessible = true }.get(null)

/** The panel stand-in, on a copy of its data file that tests may change. */
object TestPanel {
    private val folder = File(System.getProperty("panel.folder"))
    val data: File = Files.createTempFile("panel", ".json").toFile()
    val panel = Panel(TOKEN, data, File(folder, "keystore.p12"))

    init {
        Output.mark()
        restore()
        panel.start()
    }

    fun restore() = File(folder, "panel.json").copyTo(data, overwrite = true)

    fun edit(old: String, new: String) = data.writeText(data.readText().replace(old, new))
}

/** The Bukkit server stand-in running the built plug-in jar; with a [token], it is set and the info loaded. */
class TestServer(token: String? = TOKEN) {
    init {
        // An earlier server's socket is gone before this one starts.
        waitFor("An earlier server's socket is still connected") { !TestPanel.panel.connected }
        Output.mark()
    }

    val folder: File = Files.createTempDirectory("server").toFile()
    val host = BukkitHost(pluginJar, folder)
    val dataFolder = File(folder, "plugins/Torranix")
    private val main = thread { host.run() }

    init {
        if (token != null) {
            console("torranix token $token")
            if (token == TOKEN) awaitInfo()
        }
    }

    fun console(line: String) = host.console(line)

    fun join(name: String) {
        console("join $name")
        Output.await("$name joined the game")
    }

    /** Lets [seconds] of the server's time pass at once. */
    fun skip(seconds: Int) = host.server.scheduler.scheduleSyncDelayedTask(host.plugin, {
        host.server.scheduler.currentTick += seconds * 20L
    }, 0)

    fun info() = info(host.plugin.javaClass.classLoader)

    fun awaitInfo() = waitFor("Info not loaded") { info() != null }

    fun stop() {
        console("stop")
        main.join(15000)
    }
}

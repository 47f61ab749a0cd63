package io.torranix.tests

import io.torranix.tests.Output.await
import io.torranix.tests.Output.mark
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Each job of the plug-in, run through ServerMain as the Bukkit stand-in loads it, against the panel stand-in. */
class ServerJobsTest {
    /**
     * Assigned at the start of every test, so stop after each test has a server to stop.
     */
    private lateinit var server: TestServer

    @AfterEach
    fun stop() {
        server.stop()
        // Copies panel.json over the shared data file again, undoing edit and writeText calls such
        // as the not json write in the login test.
        TestPanel.restore()
    }

    @Test
    fun `start writes the default config and asks for a token`() {
        // With a null token the token command is never sent, so the plug-in keeps its default
        // config and loads no info.
        server = TestServer(null)
        await("Server Token is not set.")
        assertTrue(File(server.dataFolder, "config.yml").readText().contains("serverToken: change_me"))
        server.console("torranix player-details")
        await("[Torranix] Torranix data not loaded.")
        server.console("torranix")
        await("[Torranix] Usage: torranix <subCommand>.")
    }

    @Test
    fun `token command saves the token and loads the info`() {
        server = TestServer(null)
        // Each malformed form gets its own message; only the real token then triggers the info GET
        // with its addonVersion query.
        server.console("torranix token <abc>")
        await("[Torranix] Enter token without < >")
        server.console("torranix token")
        await("[Torranix] Usage: torranix token <token>")
        server.console("torranix token $TOKEN")
        await("[Torranix] Token updated.")
        await("GET info?addonVersion=1.0.0")
        server.awaitInfo()
        assertTrue(File(server.dataFolder, "config.yml").readText().contains("serverToken: $TOKEN"))
        server.join("Notch")
        // The same command sent as Notch is refused, so setting the token is left to the console.
        server.console("as Notch /torranix token x")
        await("[to Notch] [Torranix] You do not have access to this command.")
    }

    @Test
    fun `a refused info load is retried 20 seconds later`() {
        server = TestServer("wrong")
        await("[Torranix] Unauthorized.")
        await("[Torranix] Failed to load info (error 401). Retrying in 20 seconds.")
        // mark drops the first GET from the search, so the await below matches only the retry,
        // sent after 20 seconds, which skip turns into 400 ticks at 20 per second.
        mark()
        server.skip(20)
        await("GET info?addonVersion=1.0.0")
    }

    @Test
    fun `logins are checked with the panel`() {
        server = TestServer(null)
        server.console("join Notch")
        // Without a token no info is loaded, and the join is refused rather than let through.
        await("[refused Notch] Not connected to Torranix.")
        server.console("torranix token $TOKEN")
        server.awaitInfo()
        server.console("join Griefer")
        await("[refused Griefer] You are banned from this community.")
        server.join("Notch")
        await("POST check-player name=Notch&identifier=$NOTCH")
        // The welcome text from the check-player answer is awaited only after 6 seconds (120
        // ticks) of server time pass.
        server.skip(6)
        await("[to Notch] [Torranix] Welcome to the community, Notch!")
        TestPanel.data.writeText("not json")
        server.console("join Alex")
        await("[refused Alex] Could not check your info.")
    }

    @Test
    fun `players online are checked again when the token is set`() {
        server = TestServer()
        server.join("Notch")
        // Renaming the refused entry from Griefer to Notch makes the panel refuse Notch; setting
        // the token again rechecks players already online, so Notch is kicked.
        TestPanel.edit("\"Griefer\"", "\"Notch\"")
        server.console("torranix token $TOKEN")
        await("[kick Notch] You are banned from this community.")
    }

    @Test
    fun `online players are posted every 30 seconds, and on stop an empty list before the socket closes`() {
        server = TestServer()
        server.join("Notch")
        // After 30 seconds (600 ticks) the posted list holds Notch's UUID; on stop the plug-in
        // posts an empty list.
        server.skip(30)
        await("POST online-players {\"players\":[\"$NOTCH\"]}")
        await("Socket connected")
        server.stop()
        await("POST online-players {\"players\":[]}")
        await("Socket disconnected")
    }

    @Test
    fun `quit saves the inventory and tells the panel`() {
        server = TestServer()
        server.join("Notch")
        // A fourth word sets a custom title that is stored as given; without one the stored title
        // is the item's display name, as Cobblestone shows.
        server.console("give Notch DIAMOND_SWORD 1 Excalibur")
        server.console("give Notch COBBLESTONE 32")
        server.console("quit Notch")
        await("POST players/$NOTCH/disconnected")
        val stored = File(server.dataFolder, "modules/playerInventories/inventories/$NOTCH.json").readText()
        assertTrue(stored.contains("{\"identifier\":\"DIAMOND_SWORD\",\"amount\":1,\"title\":\"Excalibur\"}"), stored)
        assertTrue(stored.contains("{\"identifier\":\"COBBLESTONE\",\"amount\":32,\"title\":\"Cobblestone\"}"), stored)
    }

    @Test
    fun `inventories of online players are saved every 180 seconds`() {
        server = TestServer()
        server.join("Notch")
        server.console("give Notch APPLE 3")
        // 180 seconds is 3600 ticks; no line is printed for this save, so the file is polled until
        // it holds the apple.
        server.skip(180)
        val file = File(server.dataFolder, "modules/playerInventories/inventories/$NOTCH.json")
        waitFor("Not saved: $file") { file.exists() && file.readText().contains("{\"identifier\":\"APPLE\",\"amount\":3,\"title\":\"Apple\"}") }
    }

    @Test
    fun `vactarlink sends a link code, or the join address with automatic linking`() {
        server = TestServer(null)
        server.console("vactarlink")
        await("[Torranix] Only players can use this command.")
        server.console("torranix token $TOKEN")
        server.awaitInfo()
        server.join("Notch")
        server.console("as Notch /vactarlink")
        await("[to Notch] [Torranix] Generating your link code...")
        val code = await("[to Notch] [Torranix] Your link code is ").substringBefore(".")
        await("Open https://app-host.example/demo?code=$code to link your account.")
        server.console("as Notch /vactarlink")
        await("[to Notch] [Torranix] You can ask for a new link code 30 seconds after the last one.")

        // Turning manualPlayerLinking off makes vactarlink give the join address instead of a
        // code, once the info is reloaded.
        TestPanel.edit("\"manualPlayerLinking\": true", "\"manualPlayerLinking\": false")
        mark()
        // Pushed over the socket or, while it is down, polled.
        TestPanel.panel.console("event info:reload {}")
        // Skipping 10 seconds lets a poll pick up the event if it was queued; the reload is then
        // checked through the info's toString.
        server.skip(10)
        waitFor("Info not reloaded") { server.info().toString().contains("manualPlayerLinking=false") }
        server.console("as Notch /vactarlink")
        await("[to Notch] [Torranix] Join the community at https://app-host.example/demo")
    }

    @Test
    fun `player details are checked, queued, posted every 60 seconds and kept after a failed post`() {
        server = TestServer()
        server.join("Notch")
        val update = "torranix player-details update"
        server.console("torranix player-details")
        await("[Torranix] Usage: torranix player-details <Action> ...")
        server.console(update)
        await("[Torranix] Example: torranix player-details update type:1 player:Notch value:200")
        // Each bad update gets one message: type 3 is filled in by the plug-in itself, Steve has
        // not joined, and type 1 needs a number.
        server.console("$update player:Notch value:1")
        await("[Torranix] type is a required parameter.")
        server.console("$update type:9 player:Notch value:1")
        await("[Torranix] Player Detail Type with ID 9 does not exist.")
        server.console("$update type:3 player:Notch value:1")
        await("should not be updated manually (it is updated automatically by the plugin).")
        server.console("$update type:1 player:Steve value:1")
        await("[Torranix] Steve is not an online player.")
        server.console("$update type:1 player:Notch value:many")
        await("[Torranix] value must be a number.")
        server.console("$update type:1 player:Notch value:200")
        // Type 2 takes text, and the quotes keep the space, as the later POST shows "a b".
        server.console("$update type:2 player:Notch value:'a b'")
        await("[Torranix] Operation successful.")

        // With the panel stopped the 60-second save fails; after restart the next save still posts
        // both queued details, type 1 as 200.0.
        TestPanel.panel.stop()
        server.skip(60)
        await("[Torranix] Failed to save details of players.")
        TestPanel.panel.start()
        server.skip(60)
        await("POST modules/playerDetails/details {\"players\":[{\"identifier\":\"$NOTCH\",\"details\":[{\"value\":200.0,\"typeId\":\"1\"},{\"value\":\"a b\",\"typeId\":\"2\"}]}]}")

        // An update made while a save is in flight is kept for the next save.
        val hold = CountDownLatch(1)
        TestPanel.panel.holdSaves = hold
        server.console("$update type:1 player:Notch value:300")
        server.skip(60)
        await("{\"value\":300.0,\"typeId\":\"1\"}]}]}")
        mark()
        // This update is made while the POST is still unanswered.
        server.console("$update type:2 player:Notch value:later")
        await("[Torranix] Operation successful.")
        // Cleared before the countdown so the next save is not held again.
        TestPanel.panel.holdSaves = null
        hold.countDown()
        Thread.sleep(1000) // for the answer to reach the plug-in
        // The next save carries only the type 2 value made during the held save, since the 300
        // update went out with the held one.
        server.skip(60)
        await("POST modules/playerDetails/details {\"players\":[{\"identifier\":\"$NOTCH\",\"details\":[{\"value\":\"later\",\"typeId\":\"2\"}]}]}")
    }

    @Test
    fun `panel events are polled while the socket is down`() {
        server = TestServer()
        TestPanel.panel.console("event broadcast:message {\"message\":\"Hello all\"}")
        TestPanel.panel.console("event console:command:execute {\"command\":\"torranix token\"}")
        TestPanel.panel.console("event broadcast:message {}")
        TestPanel.panel.console("event console:command:execute {}")
        // Waiting for the last queue message makes sure all four events are queued before the skip
        // lets the plug-in poll pending-events, which hands them over and empties the list.
        await("Queued console:command:execute for pending-events.")
        server.skip(10)
        await("[broadcast] Hello all")
        // The queued command runs as torranix token with no argument, which gives the usage line.
        await("[Torranix] Usage: torranix token <token>")
        // The two events with empty data give the missing-field messages.
        await("[Torranix] Message is missing from broadcast:message event.")
        await("[Torranix] Command is missing from console:command:execute event.")
    }

    @Test
    fun `the socket pushes events and answers inventory retrievals`() {
        server = TestServer()
        server.join("Notch")
        server.console("give Notch DIAMOND 2")
        server.skip(5)
        await("Socket connected")
        TestPanel.panel.console("event players:message {\"message\":\"Hi you\",\"primaryIdentifiers\":[\"Notch\"]}")
        await("[to Notch] Hi you")

        fun inventories(identifier: String): String {
            mark()
            TestPanel.panel.console("get modules:playerInventories:get {\"identifier\":\"$identifier\"}")
            return await("Answer to modules:playerInventories:get: ")
        }
        assertTrue(inventories(NOTCH).contains("{\"identifier\":\"DIAMOND\",\"amount\":2,\"title\":\"Diamond\"}"))
        TestPanel.panel.console("event players:disconnect {\"reason\":\"Bye\",\"primaryIdentifiers\":[\"$NOTCH\"]}")
        await("[kick Notch] Bye")
        await("POST players/$NOTCH/disconnected")
        // Notch is offline by now, yet the retrieve still finds the diamonds.
        assertTrue(inventories(NOTCH).contains("\"identifier\":\"DIAMOND\""))
        assertEquals("{\"inventories\":[]}", inventories("Nobody"))
        // A file is written beside the inventories folder, so the identifier ../outside, which
        // would reach it as a path, must still give an empty list.
        File(server.dataFolder, "modules/playerInventories/outside.json").writeText("[{\"type\":\"Primary\"}]")
        assertEquals("{\"inventories\":[]}", inventories("../outside"))
    }
}

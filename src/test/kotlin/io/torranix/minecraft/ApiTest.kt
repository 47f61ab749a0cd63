/*
 * Runs the client against a stub panel: with the matching token it decodes the info fields, and
 * after rebuilding with another token the same request gets status 401.
 */
package io.torranix.minecraft

import io.torranix.stubs.Panel
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ApiTest {
    @Test
    fun `the client reads the info from the panel and is refused with another token`() {
        val panel = Panel("secret", File("../stubs/panel/panel.json"), File("../stubs/panel/keystore.p12"))
        panel.start()
        try {
            Api.buildClient("secret")
            val info = Api.instance.getInfo("1.0.0").execute().body()!!
            assertEquals("demo", info.joinCode)
            assertEquals(listOf("playerInventories", "playerDetails"), info.modules.enabled)
            assertEquals(true, info.modules.playerDetails.types.first().numeric)

            Api.buildClient("other")
            assertEquals(401, Api.instance.getInfo("1.0.0").execute().code())
        } finally {
            panel.stop()
        }
    }
}

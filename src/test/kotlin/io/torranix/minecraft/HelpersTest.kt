/*
 * Checks validate's message for each failure branch and a full pass, parseParameters on quoted,
 * plain and flag values, getPath's null cases, and handleRetrievalEvent's answers.
 */
package io.torranix.minecraft

import org.bukkit.Bukkit
import org.bukkit.Server
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class HelpersTest {
    private val int = Int::class.javaPrimitiveType!!
    private val flag = Boolean::class.javaPrimitiveType!!

    private fun error(values: HashMap<String, Any>, param: Parameter<*>) = values.validate(listOf(param)).error

    @Test
    fun `validate reports the first failing parameter`() {
        // validate looks players up through Main.plugin, so a stub server and a ServerMain are set
        // first; with no player added, Steve is not online.
        Bukkit.server = Server()
        Main.plugin = ServerMain()
        assertEquals("n is a required parameter.", error(hashMapOf("n" to ""), Parameter(int, "n")))
        assertEquals("f must not have a value.", error(hashMapOf("f" to "yes"), Parameter(flag, "f")))
        assertEquals("n must be a whole number.", error(hashMapOf("n" to "1.5"), Parameter(int, "n")))
        assertEquals("d must be a number.", error(hashMapOf("d" to "x"), Parameter(Double::class.javaPrimitiveType!!, "d")))
        assertEquals("Steve is not an online player.", error(hashMapOf("p" to "Steve"), Parameter(OnlinePlayer::class.java, "p")))
        // The check gets the converted Int, so "7" passes the type step and then fails with the
        // check's own message.
        val atMostFive = Parameter(int, "n", validation = { ParameterValidationResult(if (it as Int > 5) "too big" else null) })
        assertEquals("too big", error(hashMapOf("n" to "7"), atMostFive))
        assertEquals("Required type of l not implemented. Please contact support.", error(hashMapOf("l" to "1"), Parameter(Long::class.javaPrimitiveType!!, "l")))

        // Optional o is absent and skipped and extra is not listed, so only n, converted from "3"
        // to 3, and f reach the result.
        val passed = hashMapOf<String, Any>("n" to "3", "f" to true, "extra" to "x").validate(listOf(atMostFive, Parameter(flag, "f"), Parameter(int, "o", false)))
        assertEquals(ValidationResult(null, hashMapOf("n" to 3, "f" to true)), passed)
    }

    @Test
    fun `parseParameters reads quoted and plain values and flags`() {
        assertEquals(
            mapOf("a" to "x y", "b" to "p q", "c" to "3", "e" to true, "force" to true),
            "a: 'x y' b:\"p q\" c:3 e:'' force:".parseParameters()
        )
        // The plain pass runs last, so its value replaces the quoted one for the same key.
        assertEquals(mapOf("k" to "plain"), "k:'quoted' k:plain".parseParameters())
    }

    @Test
    fun `getPath follows dotted keys through nested maps`() {
        val map = mapOf("a" to mapOf("b" to 1, "s" to "x"))
        assertEquals(1, map.getPath<Int>("a.b"))
        // A wrong value type, a path through a non-map and a missing first key all give null.
        assertNull(map.getPath<Int>("a.s"))
        assertNull(map.getPath<Int>("a.b.c"))
        assertNull(map.getPath<Int>("x.b"))
    }

    @Test
    fun `handleRetrievalEvent answers through the listener registered for the event`() {
        ServerEvents.retrievalListeners["echo"] = { mapOf("got" to it["x"]!!) }
        ServerEvents.retrievalListeners["nothing"] = { null }
        assertEquals(mapOf("got" to 1), ServerEvents.handleRetrievalEvent("echo", mapOf("x" to 1)))
        // A listener answering null and an event with no listener both give an empty map.
        assertEquals(mapOf<String, Any>(), ServerEvents.handleRetrievalEvent("nothing", mapOf()))
        assertEquals(mapOf<String, Any>(), ServerEvents.handleRetrievalEvent("unknown", mapOf()))
    }
}

/*
 * Names two modules, each with a camel-case string key.
 */
package io.torranix.minecraft

enum class Modules(val value: String) {
    PlayerInventories("playerInventories"),
    PlayerDetails("playerDetails"),
}

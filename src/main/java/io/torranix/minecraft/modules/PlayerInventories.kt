/*
 * Keeps a JSON snapshot of each player's inventory contents and serves inventory data on request.
 * initialize creates the storage directory, registers a retrieval listener and schedules saveData,
 * which writes the inventories of every online player. onPlayerQuit writes the leaving player's
 * snapshot. The listener returns live contents for an online player and falls back to the stored
 * file otherwise. Reads and writes all use one inventories directory with an <identifier>.json
 * file per player.
 */
package io.torranix.minecraft.modules

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import io.torranix.minecraft.Info
import io.torranix.minecraft.Main
import io.torranix.minecraft.Modules
import io.torranix.minecraft.ServerEvents
import io.torranix.minecraft.ServerMain
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import java.io.File
import java.util.Locale

class PlayerInventories : Module() {
    private val moshi = Moshi.Builder().build()
    /**
     * An untyped list adapter; when a file is read back, Moshi turns JSON numbers into Double, so
     * a stored amount of 64 returns as 64.0.
     */
    private val adapter: JsonAdapter<List<*>> = moshi.adapter(List::class.java)

    override fun initialize() {
        File(Main.plugin.getPluginDirectoryPath() + "/modules/playerInventories/inventories").mkdirs()

        // A request gives the player under the "identifier" key; the reply always has an
        // "inventories" key, which holds an empty list when nothing is stored.
        ServerEvents.retrievalListeners["modules:playerInventories:get"] = { data ->
            val player = ServerMain.player(data["identifier"] as String)
            if (player != null) {
                hashMapOf<String, Any>("inventories" to getPlayerInventories(player))
            } else {
                hashMapOf<String, Any>("inventories" to getStoredInventories(data["identifier"] as String))
            }
        }

        Main.plugin.scheduleRepeatingTask({ saveData() }, 180)
    }

    override fun saveData() {
        if (Info.value == null) {
            return
        }

        if (!Info.moduleEnabled(Modules.PlayerInventories)) {
            return
        }

        for (player in Bukkit.getOnlinePlayers()) {
            val identifier = player.uniqueId.toString()
            storeInventories(identifier, getPlayerInventories(player))
        }
    }

    private fun storeInventories(identifier: String, inventories: ArrayList<HashMap<String, Any>>) {
        val file = File(Main.plugin.getPluginDirectoryPath() + "/modules/playerInventories/inventories/$identifier.json")
        // writeText replaces the whole file, so each save overwrites the previous snapshot.
        file.createNewFile()

        val json = adapter.toJson(inventories)
        file.writeText(json)
    }

    private fun getStoredInventories(identifier: String): ArrayList<HashMap<String, Any>> {
        val directory = File(Main.plugin.getPluginDirectoryPath() + "/modules/playerInventories/inventories")
        val file = File(Main.plugin.getPluginDirectoryPath() + "/modules/playerInventories/inventories/$identifier.json")
        // The resolved path must stay inside the inventories directory; an identifier such as
        // "../x" resolves outside it and gets an empty list.
        if (!file.canonicalFile.toPath().startsWith(directory.canonicalFile.toPath())) {
            return arrayListOf()
        }
        if (!file.exists()) {
            return arrayListOf()
        }

        return adapter.fromJson(file.readText()) as ArrayList<HashMap<String, Any>>
    }

    /**
     * Prefers the custom display name, then the localized name, and otherwise formats the material
     * name, so DIAMOND_SWORD becomes "Diamond sword".
     */
    private fun getItemName(itemStack: ItemStack): String {
        val meta = itemStack.itemMeta
        if (meta != null) {
            try {
                val displayName = meta.displayName
                if (!displayName.isNullOrBlank()) {
                    return displayName
                }
            } catch (ignored: NoSuchMethodError) {
                // The method is missing on some server versions.
            }

            // Same guard as above, for servers where this method is missing.
            try {
                val localizedName = meta.localizedName
                if (!localizedName.isNullOrBlank()) {
                    return localizedName
                }
            } catch (ignored: NoSuchMethodError) {
            }
        }

        var itemName = itemStack.type.name.replace("_", " ").toLowerCase(Locale.ROOT)
        if (itemName.isNotEmpty()) {
            itemName = itemName[0].toString().toUpperCase(Locale.ROOT) + itemName.substring(1)
        }
        return itemName
    }

    private fun getPlayerInventories(player: Player): ArrayList<HashMap<String, Any>> {
        // Skips empty slots and stacks whose amount is not positive.
        val items = player.inventory.contents.filterNotNull().filter { it.amount > 0 }.map {
            hashMapOf<String, Any>(
                "identifier" to it.type.name,
                "title" to getItemName(it),
                "amount" to it.amount
            )
        }
        // All items go into a single entry of type "Primary".
        return arrayListOf(
            hashMapOf(
                "type" to "Primary",
                "playerIdentifier" to player.uniqueId.toString(),
                "items" to items
            )
        )
    }

    override fun onPlayerQuit(identifier: String) {
        if (!Info.moduleEnabled(Modules.PlayerInventories)) {
            return
        }

        // A snapshot is taken only if the player can still be found by this identifier, and it is
        // filed under the player's UUID.
        val player = ServerMain.player(identifier)
        if (player != null) {
            val playerIdentifier = player.uniqueId.toString()
            storeInventories(playerIdentifier, getPlayerInventories(player))
        }
    }
}

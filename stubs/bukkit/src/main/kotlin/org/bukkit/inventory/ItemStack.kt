// Stand-in for the Bukkit API, which no registry serves: only the members the plug-in calls, doing their real work.
package org.bukkit.inventory

import org.bukkit.Material

class ItemStack(val type: Material, val amount: Int, val itemMeta: ItemMeta?)

class ItemMeta(val displayName: String?, val localizedName: String?)

class PlayerInventory {
    /** The 36 storage slots; null is an empty slot. */
    val contents = arrayOfNulls<ItemStack>(36)
}

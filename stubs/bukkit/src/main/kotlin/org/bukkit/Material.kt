// Stand-in for the Bukkit API, which no registry serves: only the members the plug-in calls, doing their real work.
package org.bukkit

/** The item type by its constant's name, such as DIAMOND_SWORD. */
class Material(val name: String)

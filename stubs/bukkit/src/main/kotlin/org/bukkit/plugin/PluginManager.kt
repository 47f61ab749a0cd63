// Stand-in for the Bukkit API, which no registry serves: only the members the plug-in calls, doing their real work.
package org.bukkit.plugin

import java.lang.reflect.Method
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

class PluginDescriptionFile(val name: String, val version: String, val main: String, val commands: Set<String>)

class PluginManager {
    private class Handler(val listener: Listener, val method: Method, val priority: EventPriority)

    @Volatile private var handlers = listOf<Handler>()

    fun registerEvents(listener: Listener, plugin: JavaPlugin) {
        val added = listener.javaClass.methods.mapNotNull { method ->
            method.getAnnotation(EventHandler::class.java)?.let { Handler(listener, method, it.priority) }
        }
        handlers = (handlers + added).sortedBy { it.priority }
    }

    /** Passes the event to each handler of its type; a failing handler does not stop the others. */
    fun callEvent(event: Any) {
        for (handler in handlers.filter { it.method.parameterTypes[0].isInstance(event) }) {
            try {
                handler.method.invoke(handler.listener, event)
            } catch (e: Exception) {
                println("Could not pass event ${event.javaClass.simpleName} to ${handler.listener.javaClass.name}")
                (e.cause ?: e).printStackTrace()
            }
        }
    }
}

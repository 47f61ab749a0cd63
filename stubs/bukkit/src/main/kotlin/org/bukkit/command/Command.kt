// Stand-in for the Bukkit API, which no registry serves: only the members the plug-in calls, doing their real work.
package org.bukkit.command

class Command(val name: String)

interface CommandSender {
    fun sendMessage(message: String)

    fun isOp(): Boolean
}

class ConsoleCommandSender : CommandSender {
    override fun sendMessage(message: String) = println(message)

    override fun isOp() = true
}

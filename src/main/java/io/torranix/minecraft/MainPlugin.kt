/*
 * The contract a platform implementation supplies to Main: token storage, task scheduling, player
 * lookup, disconnecting and messaging players, and console commands.
 */
package io.torranix.minecraft

import io.torranix.minecraft.modules.Module

interface MainPlugin {
    fun getPluginDirectoryPath(): String
    fun getSupportedModules(): List<Module>
    fun getServerToken(): String?
    fun updateServerToken(token: String)
    fun getVersion(): String
    fun scheduleDelayedTask(runnable: Runnable, delayInSeconds: Int)
    /**
     * Times are whole seconds; Main passes 6 for its join-message delay and 30 for its timer.
     */
    fun scheduleRepeatingTask(runnable: Runnable, intervalInSeconds: Int)
    fun getOnlinePlayers(): List<OnlinePlayer>
    fun getOnlinePlayer(identifier: PlayerIdentifier): OnlinePlayer?
    fun isPlayerOnline(identifier: PlayerIdentifier): Boolean
    fun disconnectPlayer(identifier: PlayerIdentifier, message: String)
    fun sendPlayerMessage(identifier: PlayerIdentifier, message: String)
    fun executeConsoleCommand(command: String)
    fun broadcastMessage(message: String)
}

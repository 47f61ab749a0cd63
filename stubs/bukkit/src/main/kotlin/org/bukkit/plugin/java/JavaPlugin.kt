// Stand-in for the Bukkit API, which no registry serves: only the members the plug-in calls, doing their real work.
package org.bukkit.plugin.java

import java.io.File
import java.nio.file.Files
import org.bukkit.Server
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.PluginDescriptionFile

open class JavaPlugin {
    lateinit var server: Server
        private set
    lateinit var description: PluginDescriptionFile
        private set
    lateinit var dataFolder: File
        private set
    private val configFile get() = File(dataFolder, "config.yml")
    val config by lazy { YamlConfiguration.loadConfiguration(configFile) }

    /** Called by the server that loaded the plug-in, before it is enabled. */
    fun init(server: Server, description: PluginDescriptionFile, dataFolder: File) {
        this.server = server
        this.description = description
        this.dataFolder = dataFolder
    }

    open fun onEnable() {}

    open fun onDisable() {}

    open fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean = false

    /** Copies the config.yml bundled in the plug-in's jar to its data folder, unless one is there. */
    fun saveDefaultConfig() {
        if (!configFile.exists()) {
            dataFolder.mkdirs()
            javaClass.classLoader.getResourceAsStream("config.yml")!!.use { Files.copy(it, configFile.toPath()) }
        }
    }

    fun saveConfig() = config.save(configFile)
}

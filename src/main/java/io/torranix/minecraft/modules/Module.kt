package io.torranix.minecraft.modules

import io.torranix.minecraft.CommandResponse

/**
 * Base for plugin modules. Each module loads its own listeners in initialize and persists its own
 * state in saveData.
 */
abstract class Module {
    /**
     * Method should initialize any relevant structures and event listeners.
     */
    abstract fun initialize()

    /**
     * Method should save module's data.
     */
    abstract fun saveData()

    /**
     * Optional method that can be used to customize how the plugin reacts to commands. You generally don't need to override this method.
     */
    open fun onCommand(command: String, args: List<String>): CommandResponse? {
        // Returning null means this module does not handle the command.
        return null
    }

    /**
     * Optional method that can be used to customize how the plugin reacts to players joining. You generally don't need to override this method.
     */
    open fun onPlayerJoin(identifier: String) {

    }

    /**
     * Optional method that can be used to customize how the plugin reacts to players quitting. You generally don't need to override this method.
     */
    open fun onPlayerQuit(identifier: String) {

    }
}

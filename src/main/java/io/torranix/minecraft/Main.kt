/*
 * Routes the platform's callbacks to the panel API, the socket and the modules, and keeps the
 * plugin-wide state in a companion object. onEnable must run first: it sets plugin and modules,
 * starts a 30-second timer, and initializes Info, Socket, ServerEvents and every module. After
 * that it calls initialize only if a real token is configured. Most handlers return early or
 * refuse while Info.value is null, so a non-null Info.value gates all panel traffic.
 * playerLinkCodeCooldown is shared by the link command, which adds deadlines, and the timer, which
 * drops the expired ones.
 */
package io.torranix.minecraft

import io.torranix.minecraft.modules.Module

class Main {
    companion object {
        const val prefix: String = "[Torranix]"
        /**
         * This is lateinit and assigned in onEnable, so reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var plugin: MainPlugin
        val environment = Environment.PRODUCTION
        /**
         * It stays empty until onEnable replaces it with the platform's supported modules, so
         * callbacks before that reach no module.
         */
        var modules: List<Module> = listOf()
        /**
         * Maps a player to the epoch-millisecond time from which they may request another link
         * code.
         */
        val playerLinkCodeCooldown = HashMap<PlayerIdentifier, Long>()

        fun onEnable(mainPlugin: MainPlugin) {
            plugin = mainPlugin
            modules = mainPlugin.getSupportedModules()
            // The timer is scheduled before the token check, so it runs even without a token, but
            // onlinePlayerTimer returns at once while Info.value is null.
            plugin.scheduleRepeatingTask(::onlinePlayerTimer, 30)

            Info.initialize()
            Socket.initialize()
            ServerEvents.initialize()
            modules.forEach { it.initialize() }

            val serverToken = plugin.getServerToken()
            // Treats a missing token or the placeholder "change_me" as unconfigured, so the API
            // client is never built and only instructions are printed.
            if (serverToken != null && serverToken != "change_me") {
                initialize()
            } else {
                prefixPrint("---------------------------------------")
                prefixPrint("Server Token is not set. Please generate it on the panel under Administration -> Servers area and use the following command: torranix token <token>")
                prefixPrint("---------------------------------------")
            }
        }

        fun onDisable() {
            // Cleanup is skipped entirely when data never loaded.
            if (Info.value != null) {
                // Save data for all the modules
                Main.modules.forEach { it.saveData() }

                // Update online players
                try {
                    // An empty list reports no players online. The exception is caught so that
                    // Socket.disconnect still runs.
                    Api.instance.updateOnlinePlayers(Api.UpdateOnlinePlayersRequest(listOf())).execute()
                } catch (exc: Exception) {
                    exc.printStackTrace()
                }
                Socket.disconnect()
            }
        }

        /**
         * This is called from onEnable and again after a token change. The client must be built
         * first because Info.load and checkOnlinePlayers go through Api.instance. A null token
         * becomes an empty string.
         */
        fun initialize() {
            Api.buildClient(plugin.getServerToken() ?: "")
            Info.load()
            checkOnlinePlayers()
        }

        /**
         * Every path that is not an explicit code 0 from the panel denies the login: no loaded
         * data, a nonzero code (using body.message or ""), an unsuccessful response or null body,
         * or any exception.
         */
        fun onPlayerPreLogin(name: String, identifier: PlayerIdentifier): PlayerPreLoginResponse {
            if (Info.value != null) {
                try {
                    val response = Api.instance.checkPlayer(name, identifier).execute()
                    val body = response.body()

                    if (response.isSuccessful && body != null) {
                        if (body.code == 0) {
                            // Allow joining the server
                            if (body.joinMessage != null) {
                                // The join message is delayed 6 seconds and carries a literal
                                // "[Torranix]" prefix.
                                plugin.scheduleDelayedTask({
                                    plugin.sendPlayerMessage(identifier, "[Torranix] ${body.joinMessage}")
                                }, 6)
                            }
                            return PlayerPreLoginResponse(true)
                        } else {
                            // Disconnect player.
                            return PlayerPreLoginResponse(false, body.message ?: "")
                        }
                    } else {
                        prefixPrint("Failed to check player data for $name ($identifier). Error ${response.code()}.")
                        return PlayerPreLoginResponse(false, Info.translate("failed_to_check_your_info", "Failed to check your info. Try again and contact an admin if the issue persists."))
                    }
                } catch (exc: Exception) {
                    exc.printStackTrace()
                    prefixPrint("Failed to check player data for $name ($identifier). Exception occurred.")
                    return PlayerPreLoginResponse(false, Info.translate("failed_to_check_your_info", "Failed to check your info. Try again and contact an admin if the issue persists."))
                }
            } else {
                // Data has not loaded yet.
                return PlayerPreLoginResponse(false, "Not connected to Torranix. Please try again and contact staff if the issue persists.")
            }
        }

        fun onPlayerJoin(identifier: PlayerIdentifier) {
            if (Info.value == null) {
                return
            }

            modules.forEach { it.onPlayerJoin(identifier) }
        }

        fun onPlayerQuit(identifier: PlayerIdentifier) {
            if (Info.value == null) {
                return
            }

            modules.forEach { it.onPlayerQuit(identifier) }

            // This runs after the modules see the quit. The success callback is empty, and a
            // failure is only logged.
            Api.instance.playerDisconnected(identifier).response(
                    { },
                    { prefixPrint("Failed to notify panel of disconnect of player $identifier. Error $it.") }
            )
        }

        /**
         * Each tick sends the identifiers of everyone online, then removes cooldown entries whose
         * deadline has passed. An entry set to now + 30000 is gone on the first tick at or after
         * that time.
         */
        private fun onlinePlayerTimer() {
            if (Info.value == null) {
                return
            }

            // Update online players
            val playerIds = plugin.getOnlinePlayers().map { it.identifier }
            Api.instance.updateOnlinePlayers(Api.UpdateOnlinePlayersRequest(playerIds)).response(
                    { },
                    { prefixPrint("Failed to update online players. Error ${it}.") }
            )

            // Clear player cooldowns
            playerLinkCodeCooldown.entries.removeIf { entry -> System.currentTimeMillis() >= entry.value }
        }

        /**
         * Applies the pre-login rules to players already connected when initialize runs, such as
         * after a token change. Instead of denying a login, it disconnects the player.
         */
        private fun checkOnlinePlayers() {
            plugin.getOnlinePlayers().forEach { player ->
                try {
                    Api.instance.checkPlayer(player.name, player.identifier).response(
                            { body ->
                                if (body.code == 0) {
                                    // Allow joining the server
                                    if (body.joinMessage != null) {
                                        plugin.sendPlayerMessage(player.identifier, body.joinMessage)
                                    }
                                } else {
                                    // Disconnect player.
                                    plugin.disconnectPlayer(player.identifier, body.message ?: "")
                                }
                            },
                            { error ->
                                prefixPrint("Failed to check player data for ${player.name} (${player.identifier}). Error ${error}.")
                                // An error callback from the panel disconnects the player, just as
                                // a thrown exception does below.
                                plugin.disconnectPlayer(player.identifier, Info.translate("failed_to_check_your_info", "Failed to check your info. Try again and contact an admin if the issue persists."))
                            }
                    )
                } catch (exc: Exception) {
                    exc.printStackTrace()
                    prefixPrint("Failed to check player data for ${player.name} (${player.identifier}). Exception occurred.")
                    plugin.disconnectPlayer(player.identifier, Info.translate("failed_to_check_your_info", "Failed to check your info. Try again and contact an admin if the issue persists."))
                }
            }
        }

        /**
         * Returns null for any other command so the caller can handle it. With no arguments, or
         * when no module claims the subcommand, the usage text is returned.
         */
        fun onConsoleCommand(command: String, args: List<String>): CommandResponse? {
            if (command != "torranix") return null

            if (args.isNotEmpty()) {
                if (args[0].lowercase() == "token") {
                    if (args.size == 2) {
                        // This catches the usage placeholder being copied literally. "<abc>",
                        // "<abc" and "abc>" are all rejected.
                        if (args[1].startsWith("<") || args[1].endsWith(">")) {
                            return CommandResponse("Enter token without < >")
                        } else {
                            plugin.updateServerToken(args[1])
                            // Clearing Info.value first makes every handler refuse until the
                            // reload with the new token completes.
                            Info.value = null
                            Socket.disconnect()
                            initialize()
                            return CommandResponse("Token updated.")
                        }
                    } else {
                        return CommandResponse("Usage: torranix token <token>")
                    }
                } else {
                    if (Info.value == null) {
                        return CommandResponse("Torranix data not loaded.")
                    } else {
                        // The first module returning non-null wins. For "torranix player-details
                        // Steve", each module gets onCommand("player-details", ["Steve"]).
                        modules.forEach { module ->
                            val resp = module.onCommand(args[0], args.subList(1, args.size))
                            if (resp != null) {
                                return resp
                            }
                        }
                    }
                }
            }
            return CommandResponse("Usage: torranix <subCommand>. \nAvailable subcommands: token, player-details")
        }

        fun onPlayerCommand(identifier: PlayerIdentifier, command: String, args: List<String>): CommandResponse? {
            if (command != "vactarlink") return null

            // The elvis return makes info non-null for the rest of the method.
            val info = Info.value ?: return CommandResponse("Torranix not initialized. Please contact server staff.")

            // In automatic mode it only returns the join address built from joinDomain and
            // joinCode, with no API call and no cooldown.
            if (!info.manualPlayerLinking) {
                return CommandResponse(Info.translate("community.join.automatic.message", "").replace(":address", "https://${info.joinDomain}/${info.joinCode}"))
            } else {
                val cooldown = playerLinkCodeCooldown[identifier]
                // The 30000 ms (30 s) deadline is stored before the request, so a repeat within 30
                // seconds gets the cooldown text even if the request failed.
                if (cooldown == null || System.currentTimeMillis() >= cooldown) {
                    playerLinkCodeCooldown[identifier] = System.currentTimeMillis() + 30000

                    // The request is asynchronous: "generating" is returned at once, and the code
                    // or a failure message reaches the player later through sendPlayerMessage.
                    Api.instance.getPlayerLinkCode(identifier).response(
                            { code ->
                                val codeText = code.string()
                                // The code fills :code and is also appended as the code query
                                // parameter of the :address link.
                                plugin.sendPlayerMessage(identifier, "[Torranix] ${Info.translate("community.join.manual.message", "").replace(":code", codeText).replace(":address", "https://${info.joinDomain}/${info.joinCode}?code=${codeText}")}")
                            },
                            { plugin.sendPlayerMessage(identifier, "[Torranix] ${Info.translate("failed_to_generate_link_code", "")}") }
                    )

                    return CommandResponse(Info.translate("generating_link_code", ""))
                } else {
                    return CommandResponse(Info.translate("link_code_cooldown_description", ""))
                }
            }
        }
    }
}

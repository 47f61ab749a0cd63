/*
 * Queues player detail values set with the "player-details update" command and uploads them in
 * batches. onCommand checks the arguments against the detail types held in Info, then adds or
 * updates an entry in pending under the player's identifier. saveData runs on the schedule set up
 * by initialize. It takes a copy of pending, sends it, and on success removes only the entries
 * that were sent. pending is shared by both paths and holds at most one entry per type for each
 * player.
 */
package io.torranix.minecraft.modules

import io.torranix.minecraft.Api
import io.torranix.minecraft.CommandResponse
import io.torranix.minecraft.Info
import io.torranix.minecraft.Main
import io.torranix.minecraft.Modules
import io.torranix.minecraft.OnlinePlayer
import io.torranix.minecraft.Parameter
import io.torranix.minecraft.ParameterValidationResult
import io.torranix.minecraft.ValidationResult
import io.torranix.minecraft.parseParameters
import io.torranix.minecraft.prefixPrint
import io.torranix.minecraft.response
import io.torranix.minecraft.validate

class PlayerDetails : Module() {
    /**
     * Maps a player identifier to that player's unsent entries, each a map with "typeId" and
     * "value" keys.
     */
    private val pending = HashMap<String, ArrayList<HashMap<String, Any>>>()

    /**
     * Read again on every access, so it follows the latest Info value and is empty while no type
     * list is loaded.
     */
    private val types: List<Api.InfoPlayerDetailType>
        get() = Info.value?.modules?.playerDetails?.types ?: listOf()

    override fun initialize() {
        Main.plugin.scheduleRepeatingTask({ saveData() }, 60)
    }

    override fun saveData() {
        if (Info.value == null) {
            return
        }

        // With the module disabled, queued values are dropped rather than kept for a later run.
        if (!Info.moduleEnabled(Modules.PlayerDetails)) {
            pending.clear()
            return
        }

        val data: MutableList<HashMap<String, Any>> = mutableListOf()
        val keySet = HashSet(pending.keys)

        if (keySet.isEmpty()) {
            return
        }

        // The entries sent, copied, so that a success clears only those and keeps the updates
        // made while the request is in flight.
        val sent = keySet.associateWith { playerIdentifier -> pending[playerIdentifier]?.map { HashMap(it) } ?: listOf() }
        for (playerIdentifier in keySet) {
            val details: List<HashMap<String, Any>> = sent.getValue(playerIdentifier)
            data.add(hashMapOf(
                "identifier" to playerIdentifier,
                "details" to details
            ))
        }

        // Sent entries are cleared only on success. After a failure they stay queued and are
        // sent again on the next scheduled run.
        Api.instance.savePlayerDetails(Api.SavePlayerDetailsRequest(data))
            .response({
                // removeAll matches maps by content. An entry that onCommand changed during the
                // request no longer equals its sent copy, so it stays queued: if 200 was sent and
                // then set to 300, the 300 entry remains. Players left with no entries are removed
                // from the map.
                sent.forEach { (playerIdentifier, details) ->
                    pending[playerIdentifier]?.removeAll(details)
                    if (pending[playerIdentifier]?.isEmpty() == true) pending.remove(playerIdentifier)
                }
            }, {
                prefixPrint("Failed to save details of players.")
            })
    }

    override fun onCommand(command: String, args: List<String>): CommandResponse? {
        if (command != "player-details") {
            return null
        }

        // Only the update action exists; a missing or different action gets the usage text.
        if (args.isEmpty() || args[0] != "update") {
            return CommandResponse(
                "Usage: torranix player-details <Action> ..." +
                "\nAvailable actions: update"
            )
        }
        if (args.size == 1) {
            return CommandResponse(
                "Usage: torranix player-details update type: <Player Detail Type ID> player: <Player> value: <Value>" +
                "\nExample: torranix player-details update type:1 player:Notch value:200" +
                "\nParameters:" +
                "\n  type    Player Detail Type ID (required). You can find it on the panel." +
                "\n  player  Player (required). Online player whose detail will be updated." +
                "\n  value   Value (required). What will be the new value. If not numeric, use quotes, for example: 'new value'."
            )
        }

        // The arguments after the action are joined back with spaces so the parser sees the whole
        // key:value text at once.
        val params = args.subList(1, args.size).joinToString(" ").parseParameters()
        // Rejects unknown type IDs and types with a preset type, because the plugin fills those in
        // itself.
        val typeValidator: (Any) -> ParameterValidationResult = { typeId ->
            val type = types.firstOrNull { it.id == typeId }

            if (type == null) {
                ParameterValidationResult("Player Detail Type with ID $typeId does not exist.")
            } else if (type.presetType != null) {
                ParameterValidationResult("Player Detail Type $type should not be updated manually (it is updated automatically by the plugin).")
            } else {
                ParameterValidationResult()
            }
        }
        val parameters = arrayOf(
            Parameter(OnlinePlayer::class.java, "player", true),
            Parameter(String::class.java, "type", true, typeValidator),
            Parameter(String::class.java, "value", true)
        )
        val paramInfo: ValidationResult = params.validate(parameters.asList())

        if (paramInfo.error != null) {
            return CommandResponse(paramInfo.error)
        }
        val validated = paramInfo.validated
        val player = validated["player"] as OnlinePlayer
        val typeId = validated["type"] as String
        var value: Any? = validated["value"]
        // The validator has already matched this ID, so first is expected to find the type.
        val type = types.first { it.id == typeId }

        // Numeric types store a Double, so "200" becomes 200.0, while text such as "abc" gives
        // null and an error response; other types keep the raw string.
        if (type.numeric) {
            value = (value as String).toDoubleOrNull()

            if (value == null) {
                return CommandResponse("value must be a number.")
            }
        }

        // Updates the existing entry for this type in place or appends a new one, so repeated
        // updates before a save send only the latest value.
        val list: ArrayList<HashMap<String, Any>> = pending[player.identifier] ?: arrayListOf()
        val matched = list.firstOrNull { it["typeId"] == type.id }

        if (matched != null) {
            matched["value"] = value!!
        } else {
            list.add(hashMapOf(
                "typeId" to type.id,
                "value" to value!!
            ))
        }

        // Puts the list back because a newly created list is not in the map yet.
        pending[player.identifier] = list
        return CommandResponse("Operation successful.")
    }
}

/*
 * Caches the latest info response in a shared volatile field. A repeating task refreshes it, and
 * each failed request schedules one retry. load does nothing until a server token other than
 * change_me is set, or while a request is in flight. Readers fall back to false or a default
 * before anything has loaded.
 */
package io.torranix.minecraft

class Info {
    companion object {
        @Volatile var value: Api.InfoResponse? = null

        fun initialize() {
            Main.plugin.scheduleRepeatingTask(::load, 120)
        }

        fun moduleEnabled(module: Modules): Boolean {
            return value?.modules?.enabled?.contains(module.value) ?: false
        }

        fun translate(key: String, default: String?): String {
            // Falls back to default, then to the key itself when default is null.
            return value?.translations?.get(key) ?: default ?: key
        }

        @Volatile private var loading = false

        fun load() {
            if (Main.plugin.getServerToken() == null || Main.plugin.getServerToken() == "change_me") {
                return
            }

            if (loading) {
                return
            }

            loading = true

            Api.instance
                    .getInfo(Main.plugin.getVersion())
                    .response(
                            {
                                loading = false
                                value = it
                            },
                            {
                                loading = false

                                prefixPrint(
                                        "Failed to load info (error $it). Retrying in 20 seconds."
                                )

                                Main.plugin.scheduleDelayedTask(::load, 20)
                            }
                    )
        }
    }
}

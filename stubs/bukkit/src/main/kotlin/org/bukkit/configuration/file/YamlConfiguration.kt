// Stand-in for the Bukkit API, which no registry serves: only the members the plug-in calls, doing their real work.
package org.bukkit.configuration.file

import java.io.File
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/** Top-level keys of a YAML file. */
class YamlConfiguration(private val values: MutableMap<String, Any?>) {
    fun getString(path: String): String? = values[path]?.toString()

    fun set(path: String, value: Any?) {
        values[path] = value
    }

    fun save(file: File) = file.writeText(Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(values))

    companion object {
        fun loadConfiguration(file: File) =
            YamlConfiguration(if (file.exists()) file.reader().use { Yaml().load(it) } ?: LinkedHashMap() else LinkedHashMap())
    }
}

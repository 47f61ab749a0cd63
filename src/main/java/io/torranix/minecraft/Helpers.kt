/*
 * Turns command text into typed parameters and reads nested maps. parseParameters yields trimmed
 * strings and true flags. validate then checks that map against Parameter descriptions, converts
 * strings to Int, Double, Float, online-player or String values and runs any custom check. It
 * stops at the first error and returns what it has converted so far.
 */
package io.torranix.minecraft

fun prefixPrint(message: String) {
    println("[Torranix] $message")
}

/**
 * Parameters are checked in list order; success returns a null error, and keys that no parameter
 * names never reach the result.
 */
fun HashMap<String, Any>.validate(params: List<Parameter<*>>): ValidationResult {
    val validated = hashMapOf<String, Any>()

    for (param in params) {
        // Missing means absent, null or an empty string.
        if (
                param.required &&
                        (!this.containsKey(param.key) ||
                                this[param.key] == null ||
                                this[param.key] == "")
        ) {
            return ValidationResult("${param.key} is a required parameter.", validated)
        }

        this[param.key]?.let {
            // Boolean parameters are flags stored as true, so 'force: yes' fails as having a
            // value.
            if (param.type == Boolean::class.javaPrimitiveType) {
                if (it is Boolean) {
                    validated[param.key] = it
                } else {
                    return ValidationResult("${param.key} must not have a value.", validated)
                }
            } else {
                if (it is String) {
                    when (param.type) {
                        Int::class.javaPrimitiveType -> {
                            // toIntOrNull rejects fractions and values outside Int range, e.g.
                            // '3.5'.
                            it.toIntOrNull()?.let { value -> validated[param.key] = value }
                                    ?: return ValidationResult(
                                            "${param.key} must be a whole number.",
                                            validated
                                    )
                        }
                        Double::class.javaPrimitiveType -> {
                            it.toDoubleOrNull()?.let { value -> validated[param.key] = value }
                                    ?: return ValidationResult(
                                            "${param.key} must be a number.",
                                            validated
                                    )
                        }
                        Float::class.javaPrimitiveType -> {
                            it.toFloatOrNull()?.let { value -> validated[param.key] = value }
                                    ?: return ValidationResult(
                                            "${param.key} must be a number.",
                                            validated
                                    )
                        }
                        OnlinePlayer::class.java -> {
                            // A null from getOnlinePlayer fails with a message that quotes the
                            // given text rather than the key.
                            Main.plugin.getOnlinePlayer(it)?.let { value ->
                                validated[param.key] = value
                            }
                                    ?: return ValidationResult(
                                            "$it is not an online player.",
                                            validated
                                    )
                        }
                        String::class.java -> {
                            validated[param.key] = it
                        }
                        else -> {
                            // A declared type with no branch above fails even when a value is
                            // present.
                            return ValidationResult(
                                    "Required type of ${param.key} not implemented. Please contact support.",
                                    validated
                            )
                        }
                    }

                    // The custom check sees the converted value, not the raw text; a non-null
                    // error from it ends validation.
                    param.validation
                            ?.let {
                                validated[param.key]
                                        ?.let { value -> it(value) }
                                        ?.let { validationResult ->
                                            if (validationResult.error != null)
                                                    return ValidationResult(
                                                            validationResult.error,
                                                            validated
                                                    )
                                        }
                                        ?: return ValidationResult(
                                                "${param.key} is a required parameter.",
                                                validated
                                        )
                            }
                } else {
                    // E.g. 'count:', parsed as true, fails here for an Int parameter.
                    return ValidationResult("${param.key} is not valid.", validated)
                }
            }
        }
    }

    return ValidationResult(null, validated)
}

// Reads key: 'value', key: "value" and key: value pairs in that order; a key with an empty value becomes a flag.
fun String.parseParameters(): HashMap<String, Any> {
    // All three passes write into this one map, so a key that is set again later overwrites the
    // earlier value.
    val parameters = hashMapOf<String, Any>()

    "([^ :]+): ?'([^']*)'"
            .toRegex()
            .findAll(this)
            .forEach {
                val key = it.groupValues[1]
                val value = it.groupValues[2]

                // An empty value, as in force: '', becomes the flag true.
                if (value == "") {
                    parameters[key] = true
                } else {
                    parameters[key] = value.trim()
                }
            }

    // Removing single-quoted pairs stops later passes from reading them again; msg: 'a b: c' would
    // otherwise also yield b = c'.
    val stringWithoutQuotedParameters = "([^ :]+): ?'([^']*)'".toRegex().replace(this, "")

    "([^ :]+): ?\"([^\"]*)\""
            .toRegex()
            .findAll(stringWithoutQuotedParameters)
            .forEach {
                val key = it.groupValues[1]
                val value = it.groupValues[2]

                if (value == "") {
                    parameters[key] = true
                } else {
                    parameters[key] = value.trim()
                }
            }

    // Double-quoted pairs are removed the same way, so the last pass sees only unquoted pairs.
    val stringWithoutAnyQuotedParameters =
            "([^ :]+): ?\"([^\"]*)\"".toRegex().replace(stringWithoutQuotedParameters, "")

    "([^ :]+): ?([^ ]*)"
            .toRegex()
            .findAll(stringWithoutAnyQuotedParameters)
            .forEach {
                // Unquoted values end at the next space: 'amount: 5 player: Steve' gives amount 5
                // and player Steve.
                val key = it.groupValues[1]
                val value = it.groupValues[2]

                if (value == "") {
                    parameters[key] = true
                } else {
                    parameters[key] = value.trim()
                }
            }

    return parameters
}

// Looks up a dot-separated path in nested maps.
inline fun <reified T> Map<*, *>.getPath(path: String): T? {
    // as? gives null instead of throwing when the value is not a T.
    return this.getPath(path.split(".")) as? T
}

@PublishedApi
internal fun Map<*, *>.getPath(path: List<String>): Any? {
    if (path.size == 1) {
        return this[path.first()]
    }

    // A missing key or a non-map step yields null, e.g. 'a.b' where a = 5.
    return (this[path.first()] as? Map<*, *>)?.getPath(path.subList(1, path.size))
}

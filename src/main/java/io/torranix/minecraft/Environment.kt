/*
 * Maps each of three environments to a host name and a certificate flag; only DEVELOPMENT trusts
 * self-signed certificates.
 */
package io.torranix.minecraft

enum class Environment {
    DEVELOPMENT,
    STAGING,
    PRODUCTION;

    val appDomain: String
        get() =
            when (this) {
                DEVELOPMENT -> "dev-host.example"
                STAGING -> "staging-host.example"
                PRODUCTION -> "app-host.example"
            }

    val trustSelfSignedCertificates: Boolean
        get() =
            when (this) {
                DEVELOPMENT -> true
                STAGING -> false
                PRODUCTION -> false
            }
}

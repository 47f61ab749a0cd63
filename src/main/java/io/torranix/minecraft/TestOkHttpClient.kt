/*
 * Hands out OkHttp builders whose TLS socket factory uses a trust manager with empty check
 * methods, so that manager rejects no certificate chain.
 */
package io.torranix.minecraft

import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Builds clients that accept any certificate, for environments with self-signed ones.
 */
class TestOkHttpClient {
    companion object {
        private val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }

        /**
         * Each read builds a new SSLContext and a new builder, so settings one caller adds do not
         * reach another.
         */
        val instance: OkHttpClient.Builder
            get() {
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf(trustAll), null)
                return OkHttpClient().newBuilder().sslSocketFactory(sslContext.socketFactory, trustAll)
            }
    }
}

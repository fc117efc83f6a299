/*
 * Wraps the platform's default X509 trust manager and passes every client check, server check and
 * issuer query to it unchanged.
 */
package com.privibex.utils

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Trusts nothing itself: every check goes to the platform default trust
 * store, so untrusted chains still fail.
 */
internal class SystemDefaultTrustManager : X509TrustManager {
    // 使用系统默认信任库校验证书
    private val defaultTrustManager: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).let { factory ->
            factory.init(null as KeyStore?)
            // A null KeyStore makes the factory load the system default trust store; first()
            // throws if no X509 manager comes back, so construction fails instead.
            factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        defaultTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // A chain that does not validate against the system store throws CertificateException;
        // returning normally means the chain is accepted.
        defaultTrustManager.checkServerTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<out X509Certificate> {
        return defaultTrustManager.acceptedIssuers
    }
}

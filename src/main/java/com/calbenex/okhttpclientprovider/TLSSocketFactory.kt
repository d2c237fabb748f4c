/*
 * Wraps another SSLSocketFactory so that every socket it makes also offers TLS 1.2. Cipher-suite
 * queries go straight to the delegate. Each createSocket overload lets the delegate build the
 * socket, then passes it through enableTls12 before returning it.
 */
package com.calbenex.okhttpclientprovider

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Hands every call to the given factory and enables TLS 1.2 on each socket it creates.
 */
class TLSSocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(): Socket = enableTls12(delegate.createSocket())

    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        enableTls12(delegate.createSocket(socket, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket =
        enableTls12(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        enableTls12(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket =
        enableTls12(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        enableTls12(delegate.createSocket(address, port, localAddress, localPort))

    /**
     * Adds TLS_1_2 to the socket's own enabled list and keeps the rest. distinct drops a repeat,
     * so ["TLSv1", "TLSv1.2"] stays as it is while ["TLSv1"] becomes ["TLSv1", "TLSv1.2"]. A
     * socket that is not an SSLSocket comes back untouched.
     */
    private fun enableTls12(socket: Socket): Socket = socket.apply {
        if (this is SSLSocket) {
            enabledProtocols = (enabledProtocols + TLS_1_2).distinct().toTypedArray()
        }
    }

    companion object {
        private const val TLS_1_2 = "TLSv1.2"
    }
}

// Stand-in for the clinic's server (not the real one): HTTPS on 127.0.0.1 with its own localhost certificate.
package com.vellatra.doctor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.function.Function
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stand-in server. Its state lives in [Clinic]; tests and other class loaders (Robolectric loads
 * this class again per sandbox) reach the one running server through [control], a JDK-typed
 * command function kept in the system properties, so every copy of this class works on the same clinic.
 */
class StubServer private constructor(
    val apiBaseUrl: String,
    val updateBaseUrl: String,
    private val control: Function<String, String>,
) {
    fun reset() { control.apply("reset") }

    fun publishUpdate(versionCode: Int, versionName: String, changelog: String = "") {
        control.apply("publish\t$versionCode\t$versionName\t$changelog")
    }

    fun snapshot(collection: String): JSONArray = JSONArray(control.apply("snapshot\t$collection"))

    fun stop() { control.apply("stop") }

    /** The running server: the HTTPS listener, the clinic and the update service. */
    private class Host(wanted: Int) {
        val clinic = Clinic()
        var update: JSONObject? = null
        val cert: HeldCertificate = HeldCertificate.Builder().commonName("localhost")
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").duration(365, TimeUnit.DAYS).build()
        val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", wanted), 0)
        val port get() = server.address.port
        val updateBase get() = "https://localhost:$port/api/v1/"

        init {
            // OkHttp's platform picks the TLS provider: the JDK's, or Conscrypt under Robolectric (the JDK's
            // TLS classes fail to initialise once Conscrypt is the first provider, so one engine is made now).
            val ssl = HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext()
            ssl.createSSLEngine()
            server.httpsConfigurator = HttpsConfigurator(ssl)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            server.createContext("/") { ex -> runCatching { serve(ex) }; ex.close() }
            server.start()
        }

        fun serve(ex: HttpExchange) {
            val path = ex.requestURI.rawPath
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val (code, out) = when {
                path.startsWith("/si-api/v1/") -> clinic.handle(ex.requestMethod, path.removePrefix("/si-api/v1/"), query,
                    ex.requestHeaders.getFirst("Authorization"), ex.requestHeaders.getFirst("X-Clinical-Contract"), body)
                path == "/api/v1/app/latest" -> 200 to JSONObject().put("data", synchronized(this) { update ?: JSONObject() })
                path.startsWith("/api/v1/app/apk/") -> apk(path.substringAfterLast('/'))
                else -> 404 to Clinic.error("not found")
            }
            val bytes = if (out is Blob) out.bytes else out.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", if (out is Blob) out.mime else "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        }

        /** The published version's APK: a small generated zip. */
        fun apk(code: String): Pair<Int, Any> = synchronized(this) {
            val u = update ?: return 404 to Clinic.error("没有可下载的版本")
            if (u.optString("version_code") != code) return 404 to Clinic.error("版本不存在")
            val zip = ByteArrayOutputStream()
            ZipOutputStream(zip).use { z ->
                z.putNextEntry(ZipEntry("AndroidManifest.xml"))
                z.write("<manifest package=\"com.vellatra.doctor\" versionCode=\"$code\" versionName=\"${u.optString("version_name")}\"/>".toByteArray())
                z.closeEntry()
            }
            200 to Blob(zip.toByteArray(), "application/vnd.android.package-archive")
        }

        val control = Function<String, String> { cmd ->
            val a = cmd.split('\t')
            when (a[0]) {
                "ping" -> runCatching { Socket("127.0.0.1", port).close(); "pong" }.getOrDefault("down")
                "reset" -> { clinic.reset(); synchronized(this) { update = null }; "" }
                "publish" -> synchronized(this) {
                    update = JSONObject().put("version_code", a[1].toInt()).put("version_name", a[2])
                        .put("url", "${updateBase}app/apk/${a[1]}").put("changelog", a.getOrElse(3) { "" }); ""
                }
                "snapshot" -> clinic.snapshot(a[1])
                "stop" -> { server.stop(0); (server.executor as? ExecutorService)?.shutdownNow(); "" }
                else -> throw IllegalArgumentException(cmd)
            }
        }

        /** A PKCS12 trust store holding this server's certificate. */
        fun writeTrustStore(): File = File.createTempFile("vellatra-stub-trust", ".p12").apply {
            deleteOnExit()
            val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("vellatra-stub", cert.certificate) }
            outputStream().use { ks.store(it, TRUST_PASSWORD.toCharArray()) }
        }
    }

    companion object {
        private const val CONTROL = "vellatra.stub.control"
        private const val TRUST_PASSWORD = "changeit"

        /** A new server on 127.0.0.1 (port 0 picks a free one). */
        fun start(port: Int = 0): StubServer = wrap(Host(port))

        private fun wrap(h: Host) = StubServer("https://localhost:${h.port}/si-api/v1/", h.updateBase, h.control)

        /**
         * One server per JVM: reuses the running one, else starts it (port: vellatra.stubPort, default any),
         * writes its trust store and sets javax.net.ssl.trustStore(+Password/Type), vellatra.apiBaseUrl and
         * vellatra.updateApiBaseUrl.
         */
        @Suppress("UNCHECKED_CAST")
        fun shared(): StubServer = synchronized(System.getProperties()) {
            val props = System.getProperties()
            val running = props[CONTROL] as? Function<String, String>
            if (running != null && runCatching { running.apply("ping") }.getOrNull() == "pong") {
                return StubServer(props.getProperty("vellatra.apiBaseUrl"), props.getProperty("vellatra.updateApiBaseUrl"), running)
            }
            val h = Host(Integer.getInteger("vellatra.stubPort", 0))
            val server = wrap(h)
            props.setProperty("javax.net.ssl.trustStore", h.writeTrustStore().absolutePath)
            props.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
            props.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            props.setProperty("vellatra.apiBaseUrl", server.apiBaseUrl)
            props.setProperty("vellatra.updateApiBaseUrl", server.updateBaseUrl)
            props[CONTROL] = h.control
            server
        }
    }
}

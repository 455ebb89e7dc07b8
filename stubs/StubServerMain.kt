// Stand-in for the clinic's server (not the real one): starts it alone. Args: [port (8443)] [update versionCode versionName].
package com.vellatra.doctor.stubs

fun main(args: Array<String>) {
    System.setProperty("vellatra.stubPort", args.getOrElse(0) { "8443" })
    val server = StubServer.shared()
    if (args.size >= 3) server.publishUpdate(args[1].toInt(), args[2], "stand-in update")
    println("Stand-in clinic server (not the real one): ${server.apiBaseUrl} , update service ${server.updateBaseUrl}")
    println("A JVM running the app against it needs:")
    for (key in listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType", "vellatra.apiBaseUrl", "vellatra.updateApiBaseUrl")) {
        println("  -D$key=${System.getProperty(key)}")
    }
    Thread.currentThread().join()
}

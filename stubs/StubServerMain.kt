// Stand-in for the clinic's server (not the real one): starts it alone, on the port given (default 8443).
package com.vellatra.doctor.stubs

fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toIntOrNull() ?: 8443)
    println("Stand-in clinic server (not the real one)")
    println("  API:    ${server.apiBaseUrl}")
    println("  update: ${server.updateBaseUrl}")
    println("Self-signed certificate for localhost: use curl -k, or the trust store StubServer.shared() writes.")
    Thread.currentThread().join()
}

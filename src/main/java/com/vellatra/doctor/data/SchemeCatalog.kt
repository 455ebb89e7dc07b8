/*
 * Holds the scheme list as Compose state, starting from locally built entries and replacing them
 * with the server catalogue. refresh launches on the caller's scope and runs the network call on
 * the IO dispatcher. The coroutine then writes schemes, source, error, loaded and loading back.
 * Callers can only read this state because every setter is private.
 */
package com.vellatra.doctor.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SchemeCatalog {
  private val api = RemoteClinicalApi()
  private var loaded = false

  var schemes by mutableStateOf<List<SchemeSummary>>(demoSchemes())
    private set
  var source by mutableStateOf("本地")
    private set
  var error by mutableStateOf<String?>(null)
    private set
  var loading by mutableStateOf(false)
    private set

  fun byId(id: String): SchemeSummary? = schemes.firstOrNull { it.id == id }

  fun refresh(scope: CoroutineScope, force: Boolean = false) {
    // A fetch already in flight blocks a new one, and after one success only force = true fetches
    // again.
    if (loading) return
    if (loaded && !force) return
    loading = true
    scope.launch {
      // runCatching turns a thrown failure into a Result, so a failed fetch still reaches loading
      // = false.
      val result = runCatching { withContext(Dispatchers.IO) { api.fetchCatalogDiseases() } }
      // An empty server catalogue keeps the current schemes.
      result.getOrNull()?.takeIf { it.isNotEmpty() }?.let { diseases ->
        schemes = diseases.map { remote ->
          SchemeSummary(
            id = remote.id,
            code = remote.code.ifBlank { remote.id },
            name = remote.name,
            tier = remote.tier,
            status = remote.status,
            planVersion = remote.planVersion.ifBlank { "1.0" },
            category = remote.category,
            evidenceMinSet = remote.evidenceMinSet,
            redFlags = remote.redFlags,
            surveillance = remote.surveillance,
          )
        }
        source = "服务端"
        error = null
        loaded = true
      }
      // A failure leaves schemes, source and loaded as they were, so before any success a later
      // refresh tries again.
      result.exceptionOrNull()?.let {
        error = it.message ?: "目录同步失败"
      }
      loading = false
    }
  }

  private fun demoSchemes(): List<SchemeSummary> =
    ClinicalSchemeLibrary.all.map { scheme ->
      SchemeSummary(
        id = scheme.id,
        code = scheme.code,
        name = scheme.name,
        tier = DiseaseFrameworks.of(scheme.id)?.tier ?: "C",
        status = "in_review",
        planVersion = "1.0",
        category = scheme.category,
        evidenceMinSet = scheme.positioning.baseline,
        redFlags = scheme.positioning.exclusion,
        surveillance = scheme.workflow.followUps,
      )
    }
}

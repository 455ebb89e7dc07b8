package com.vellatra.doctor.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class RemoteClinicalApi {
    class FeatureUnavailableException(message: String) : IllegalStateException(message)

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
        .build()

    private val baseUrl = "https://clinic.example/si-api/v1/"

    private fun endpoint(path: String) = "${baseUrl.trimEnd('/')}/${path.trimStart('/')}"

    fun fetchCatalogDiseases(): List<RemoteDisease> = blocking {
        val data = callArray("catalog/diseases")
        buildList {
            for (i in 0 until data.length()) {
                val item = data.optJSONObject(i) ?: continue
                add(RemoteDisease(
                    id = item.optString(""),
                    name = item.optString("name"),
                    code = item.optString("code"),
                    planVersion = item.optString("planVersion"),
                    status = item.optString("status"),
                    tier = item.optString("tier"),
                    category = item.optString("category"),
                    summary = item.optString("summary"),
                    evidenceMinSet = item.optJSONArray("evidenceMinSet").toStringList(),
                    redFlags = item.optJSONArray("redFlags").toStringList(),
                    surveillance = item.optJSONArray("surveillance").toStringList(),
                ))
            }
        }
    }

    fun fetchDiseasePlan(id: String): RemoteDiseasePlan? = blocking {
        val data = call("GET", "catalog/diseases/$id")
        val plan = data.optJSONObject("plan") ?: return@blocking null
        val framework = data.optJSONObject("framework")
        RemoteDiseasePlan(
            overall = plan.optString("overall"),
            patterns = plan.optString("patterns"),
            metrics = plan.optString("metrics"),
            primary = plan.optString("primary"),
            secondary = plan.optString("secondary"),
            focus = plan.optString("focus"),
            scheme = framework?.toClinicalScheme(),
        )
    }

    private fun JSONObject.toClinicalScheme(): ClinicalScheme? {
        val schemeId = optString("")
        if (schemeId.isBlank()) return null
        val positioning = optJSONObject("positioning")
        return ClinicalScheme(
            id = schemeId,
            code = optString("code"),
            name = optString("name"),
            category = optString("category"),
            reviewState = optString("reviewState"),
            positioning = SchemePositioning(
                inclusion = positioning?.optJSONArray("inclusion").toStringList(),
                exclusion = positioning?.optJSONArray("exclusion").toStringList(),
                goal = positioning?.optString("goal").orEmpty(),
                baseline = positioning?.optJSONArray("baseline").toStringList(),
            ),
            layers = optJSONArray("layers").toObjects {
                SchemeLayer(
                    name = it.optString("name"),
                    focus = it.optString("focus"),
                    evidence = it.optJSONArray("evidence").toStringList(),
                    output = it.optString("output"),
                )
            },
            domains = optJSONArray("domains").toObjects {
                SchemeDomain(
                    code = it.optString("code"),
                    name = it.optString("name"),
                    required = it.optJSONArray("required").toStringList(),
                    metrics = it.optJSONArray("metrics").toStringList(),
                    target = it.optString("target"),
                    frequency = it.optString("frequency"),
                    actions = it.optJSONArray("actions").toStringList(),
                )
            },
            methods = optJSONArray("methods").toObjects {
                SchemeMethod(
                    name = it.optString("name"),
                    role = it.optString("role"),
                    rationale = it.optString("rationale"),
                    actions = it.optJSONArray("actions").toStringList(),
                    boundary = it.optString("boundary"),
                )
            },
            stages = optJSONArray("stages").toObjects {
                SchemeStage(
                    name = it.optString("name"),
                    goal = it.optString("goal"),
                    exit = it.optJSONArray("exit").toStringList(),
                )
            },
            workflow = optJSONObject("workflow").let {
                SchemeWorkflow(
                    firstVisit = it?.optJSONArray("firstVisit").toStringList(),
                    followUps = it?.optJSONArray("followUps").toStringList(),
                    escalation = it?.optJSONArray("escalation").toStringList(),
                    patientTasks = it?.optJSONArray("patientTasks").toStringList(),
                )
            },
            quality = optJSONArray("quality").toStringList(),
        )
    }

    private inline fun <T> JSONArray?.toObjects(transform: (JSONObject) -> T): List<T> =
        if (this == null) emptyList() else buildList {
            for (index in 0 until length()) optJSONObject(index)?.let { add(transform(it)) }
        }

    private fun JSONArray?.toStringList(): List<String> =
        if (this == null) emptyList() else buildList {
            for (index in 0 until length()) {
                val value = optString(index)
                if (value.isNotBlank()) add(value)
            }
        }

    internal fun call(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null,
        clinicalV2: Boolean = false,
    ): JSONObject {
        val requestBuilder = Request.Builder()
            .url(endpoint(path))
            .header("Content-Type", "application/json")

        if (clinicalV2) {
            requestBuilder.header("X-Clinical-Contract", "2")
        }
        if (!token.isNullOrBlank()) {
            requestBuilder.header("Authorization", "Bearer $token")
        }

        val data = (body ?: JSONObject()).toString()
        val mediaType = "application/json".toMediaType()
        when (method) {
            "POST" -> requestBuilder.post(data.toRequestBody(mediaType))
            "PATCH" -> requestBuilder.patch(data.toRequestBody(mediaType))
            "PUT" -> requestBuilder.put(data.toRequestBody(mediaType))
            "DELETE" -> requestBuilder.delete(data.toRequestBody(mediaType))
            else -> requestBuilder.get()
        }

        client.newCall(requestBuilder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                val errorObj = json.optJSONObject("error")
                val code = response.code
                val message = if (code == 501 || (code == 404 && (errorObj == null || errorObj.optString("message") == ""))) {
                    throw FeatureUnavailableException("该服务暂未开通，请稍后再试")
                } else {
                    errorObj?.optString("message")?.takeIf { it.isNotBlank() && it != "null" }
                        ?: response.code.toString()
                }
                throw IllegalStateException(message)
            }
            return json.optJSONObject("data") ?: throw IllegalStateException("服务端返回为空")
        }
    }

    private fun callArray(path: String): JSONArray {
        val requestBuilder = Request.Builder()
            .url(endpoint(path))
            .header("Content-Type", "application/json")

        client.newCall(requestBuilder.get().build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                val message = json.optJSONObject("error")?.optString("message")
                    ?.takeIf { it.isNotBlank() && it != "null" }
                    ?: response.code.toString()
                throw IllegalStateException(message)
            }
            return json.optJSONArray("data") ?: JSONArray()
        }
    }

    private fun <T> blocking(block: suspend () -> T): T = runBlocking { block() }
}

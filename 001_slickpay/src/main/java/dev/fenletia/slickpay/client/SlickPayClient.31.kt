package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.AggregationResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

class SlickPayClient(
    token: String,
    testing: Boolean = false
) : AutoCloseable {
    /**
     * Unknown response fields are ignored, and lenient parsing accepts non-strict JSON, so extra
     * or loosely formatted server fields don't break decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        isLenient = true
    }
    internal val http = HttpClient {
        install(ContentNegotiation) {
            // Response bodies are decoded with the Json settings above.
            json(this@SlickPayClient.json)
        }
    }
    /**
     * Chosen once at construction. Requests always use this host.
     */
    private val base: String = if (testing) SlickPayMetadata.TEST_BASE_URL else SlickPayMetadata.BASE_URL
    private val auth: String = "Bearer $token"

    /**
     * Closing shuts the shared HttpClient, so inner clients can't send requests afterward.
     */
    override fun close() {
        http.close()
    }

    /**
     * Aggregations endpoints.
     */
    inner class AggregationsClient {

        suspend fun delete(id: String): AggregationResponse {
            val response = http.request {
                url(base + "/api/v2/users/aggregations/" + id)
                method = HttpMethod.Delete
                header("Authorization", auth)
                header("Accept", ContentType.Application.Json)
                contentType(ContentType.Application.Json)
            }
            // Any 2xx status is decoded as AggregationResponse. Other statuses throw
            // SlickPayException with the numeric code.
            if (response.status.isSuccess()) return response.body()
            // Falls back to the status description when the error body can't be read
            throw SlickPayException(
                response.status.value,
                runCatching { response.body<SlickPayError>() }
                    .getOrElse { SlickPayError(response.status.description) }
            )
        }
    }
}

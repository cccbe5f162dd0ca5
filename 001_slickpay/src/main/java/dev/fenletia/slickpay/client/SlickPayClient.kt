package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

public class SlickPayClient(
    apiKey: String,
    baseUrl: String = "https://prodapi.slick-pay.com",
    httpClient: HttpClient? = null,
) : AutoCloseable {

    private val json: Json = Json {
        // Response fields that the models do not declare are skipped instead of failing decoding.
        ignoreUnknownKeys = true
    }

    // A supplied client is used as is; otherwise an OkHttp client with JSON content negotiation is built.
    internal val http: HttpClient = httpClient ?: HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(this@SlickPayClient.json)
        }
    }

    private val base: String = baseUrl.trimEnd('/')
    private val auth: String = "Bearer $apiKey"

    // ─── HTTP helpers ────────────────────────────────────────────────────────

    private suspend inline fun <reified T> get(
        path: String,
        crossinline block: HttpRequestBuilder.() -> Unit = {},
    ): T {
        val response = http.request(base + path) {
            method = HttpMethod.Get
            header(HttpHeaders.Authorization, auth)
            header(HttpHeaders.Accept, ContentType.Application.Json)
            contentType(ContentType.Application.Json)
            // Runs after the defaults, so the caller can add query parameters or reassign the
            // method.
            block()
        }
        // Any non-2xx status throws SlickPayException carrying the numeric code, so the success
        // type is decoded only from successful responses.
        if (!response.status.isSuccess()) {
            // Falls back to the status description when the error body cannot be read.
            val error = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(response.status.description) }
            throw SlickPayException(response.status.value, error)
        }
        return response.body()
    }

    private suspend inline fun <reified T> post(path: String, body: Any?): T {
        val response = http.request(base + path) {
            method = HttpMethod.Post
            header(HttpHeaders.Authorization, auth)
            header(HttpHeaders.Accept, ContentType.Application.Json)
            contentType(ContentType.Application.Json)
            // A null body sends the request without setting a payload.
            if (body != null) setBody(body)
        }
        if (!response.status.isSuccess()) {
            // Falls back to the status description when the error body cannot be read.
            val error = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(response.status.description) }
            throw SlickPayException(response.status.value, error)
        }
        return response.body()
    }

    // ─── Resources ───────────────────────────────────────────────────────────

    public val accounts: AccountsClient = AccountsClient()
    /**
     * Every resource client shares the same HTTP client, base URL and bearer header.
     */
    public val contacts: ContactsClient = ContactsClient()
    public val transfers: TransfersClient = TransfersClient()
    public val invoices: InvoicesClient = InvoicesClient()
    public val aggregations: AggregationsClient = AggregationsClient()
}

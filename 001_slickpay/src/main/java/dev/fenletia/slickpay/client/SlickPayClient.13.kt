package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.ContactResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Client for the SlickPay payment API.
 *
 * @param baseUrl root URL of the API; a trailing slash is ignored.
 */
public class SlickPayClient internal constructor(
    private val baseUrl: String,
    private val apiKey: String,
    engine: HttpClientEngine?,
    private val json: Json,
) : AutoCloseable {

    /**
     * The public constructor always passes a null engine.
     */
    public constructor(
        baseUrl: String = SandboxBaseUrl,
        apiKey: String,
        json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true },
    ) : this(baseUrl, apiKey, engine = null, json)

    /**
     * With no engine given, Ktor's default engine is used; config adds JSON content negotiation
     * using this client's Json.
     */
    internal val http: HttpClient = (engine?.let { HttpClient(it) {} } ?: HttpClient()).config {
        install(ContentNegotiation) { json(json) }
        // Non-2xx responses must not throw inside Ktor, so the status check in delete can build a
        // SlickPayException from the body instead.
        expectSuccess = false
    }

    /**
     * Trailing slashes are stripped so paths joined below never get a double slash; "x//" becomes
     * "x".
     */
    private val base = baseUrl.trimEnd('/')
    private val auth = "Bearer $apiKey"

    public inner class ContactsClient internal constructor() {

        public suspend fun delete(uuid: String): ContactResponse {
            val response = http.request("$base/api/v2/users/contacts/$uuid") {
                method = HttpMethod.Delete
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
            }
            if (!response.status.isSuccess()) {
                // Fall back to the status text when the error body can't be read.
                val error = runCatching { response.body<SlickPayError>() }
                    .getOrElse { SlickPayError(response.status.description) }
                throw SlickPayException(response.status.value, error)
            }
            // Reached only on a 2xx status.
            return response.body()
        }
    }

}

package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.Account
import dev.fenletia.slickpay.models.AccountResponse
import dev.fenletia.slickpay.models.AggregationCommissionRequest
import dev.fenletia.slickpay.models.AggregationCommissionResponse
import dev.fenletia.slickpay.models.AggregationResponse
import dev.fenletia.slickpay.models.CommissionResponse
import dev.fenletia.slickpay.models.Contact
import dev.fenletia.slickpay.models.ContactResponse
import dev.fenletia.slickpay.models.CreateAccountRequest
import dev.fenletia.slickpay.models.CreateAggregationRequest
import dev.fenletia.slickpay.models.CreateContactRequest
import dev.fenletia.slickpay.models.CreateInvoiceRequest
import dev.fenletia.slickpay.models.CreateTransferRequest
import dev.fenletia.slickpay.models.InvoiceRequest
import dev.fenletia.slickpay.models.InvoiceResponse
import dev.fenletia.slickpay.models.InvoiceV2Request
import dev.fenletia.slickpay.models.PaginatedResponse
import dev.fenletia.slickpay.models.PendingInvoiceResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import dev.fenletia.slickpay.models.TransferResponse
import dev.fenletia.slickpay.models.UpdateAccountRequest
import dev.fenletia.slickpay.models.UpdateAggregationRequest
import dev.fenletia.slickpay.models.UpdateContactRequest
import dev.fenletia.slickpay.models.UpdateInvoiceRequest
import dev.fenletia.slickpay.models.UpdateTransferRequest
import dev.fenletia.slickpay.models.VerifyInvoiceResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Idempotency-Key header pair for the given key.
 * Null when the caller did not supply one.
 */
private fun SlickPayClient.idemHeader(key: String?): Pair<String, String>? =
    key?.let { "Idempotency-Key" to it }

/**
 * Client for the SlickPay payment API.
 *
 * Asynchronous HTTP client for Slick Pay.
 * Every API method is a suspending function. Failures throw [SlickPayException].
 *
 * Typed SDK for the SlickPay REST API.
 * Call [close] when done to release the HTTP client.
 *
 * SlickPay API v2 client. Connection-oriented: suspend calls make real HTTP requests and throw
 * [SlickPayException] (carrying the HTTP status + SlickPay error body) on non-2xx responses.
 *
 * ```
 * val client = SlickPayClient(apiKey = "…")           // defaults to the production URL
 * val invoice = client.invoices.create(request)       // suspend, returns the created invoice
 * client.close()                                       // or use .use { }
 * ```
 *
 * Ktor-based SlickPay client. All requests carry the `Authorization` header
 * ([auth] is the fully-formed scheme value) and are sent to [base] joined with the request path.
 *
 * @param baseUrl root URL of the API; a trailing slash is ignored.
 */
public class SlickPayClient(
    apiKey: String,
    baseUrl: String = "https://prodapi.slick-pay.com",
    httpClient: HttpClient? = null,
) : AutoCloseable {

    private val json: Json = Json {
        // Response fields that the models do not declare are skipped instead of failing decoding.
        ignoreUnknownKeys = true
    }

    /** The HttpClient that sends all requests. */
    // A supplied client is used as is; otherwise an OkHttp client with JSON content negotiation is built.
    internal val http: HttpClient = httpClient ?: HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(this@SlickPayClient.json)
        }
        // Non-2xx responses must not throw inside Ktor, so the status check in delete can build a
        // SlickPayException from the body instead.
        // Non-2xx responses must come back as values rather than throw, so delete can turn any
        // failure status into a SlickPayException carrying the API error body.
        expectSuccess = false
    }

    /**
     * Trailing slashes are stripped so paths joined below never get a double slash; "x//" becomes
     * "x".
     * Trailing slashes are trimmed because each path is appended with a leading "/"; a base ending
     * in "/" would otherwise produce "//api".
     * Derived once, when the client is built.
     */
    private val base = baseUrl.trimEnd('/')
    /**
     * Built once, so every request from this client sends the same bearer header.
     * The header value is built once here and reused on every request.
     * Built once per client and sent on every request.
     * Built once, so the key is read when the client is constructed, not on each request.
     * Sent unchanged as the Authorization header value, so any scheme prefix must already be
     * included.
     */
    private val auth = "Bearer $apiKey"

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

    // The POST and PUT helpers build a JSON request with the auth header, send it,
    // and turn a failed response into a SlickPayException.

    /**
     * Inline with reified T so body<T>() sees the concrete response type at run time; an erased T
     * could not be deserialized.
     */
    private suspend inline fun <reified T> post(path: String, body: Any?): T {
        val response = http.request {
            // Joined without adding a separator, so path and base must fit together exactly as
            // written.
            url(base + path)
            method = HttpMethod.Post
            header(HttpHeaders.Authorization, auth)
            header(HttpHeaders.Accept, ContentType.Application.Json)
            contentType(ContentType.Application.Json)
            // A null body sends no payload, yet the JSON content type is still declared.
            // A null body sends the request without setting a payload.
            if (body != null) setBody(body)
        }
        // Any status outside 200–299 is thrown with its numeric code.
        if (!response.status.isSuccess()) {
            // Fall back to the status description when the error body can't be read
            val error = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(message = response.status.description) }
            throw SlickPayException(response.status.value, error)
        }
        return response.body<T>()
    }

    /**
     * Perform a PUT request. [body], when not null, is sent as the request body; the response
     * is deserialised into [T].
     * A null body sends no body, but the JSON content type is still declared.
     */
    private suspend inline fun <reified T> put(path: String, body: Any?): T {
        val response = http.request {
            url(base + path)
            method = HttpMethod.Put
            header(HttpHeaders.Authorization, auth)
            header(HttpHeaders.Accept, ContentType.Application.Json)
            contentType(ContentType.Application.Json)
            // A null body is skipped, so the request is sent without one.
            if (body != null) setBody(body)
        }
        if (!response.status.isSuccess()) {
            // Fall back to the status description when the error body can't be read
            val error = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(message = response.status.description) }
            throw SlickPayException(response.status.value, error)
        }
        return response.body<T>()
    }

    /**
     * Perform a DELETE request.
     * Convenience wrapper around the generic [request] for `DELETE`.
     * Inline and reified so the concrete T reaches body() for deserialization.
     */
    private suspend inline fun <reified T> delete(path: String): T = request(HttpMethod.Delete, path) {}

    // ---- Internal HTTP primitive ----

    // Sends an authorized JSON request; a non-success status becomes a SlickPayException,
    // falling back to the status description when the error body can't be read.
    /**
     * Core request dispatcher. Sets the auth header, the `Accept: application/json`
     * header and the JSON content type, applies [block] (typically adding a body), invokes it
     * through the underlying [http] client, and either deserialises the response into [T] or
     * throws [SlickPayException] on a non-2xx status.
     *
     * The exception carries the parsed error envelope, or one built from the status
     * description when the error body cannot be read.
     *
     * @param method HTTP method.
     * @param path Relative path appended to [base], e.g. `"/merchant"`.
     * @param block Adds headers/body to the request.
     *
     * Sends a JSON request and decodes a successful response as [T]. Any other status is thrown
     * as a [SlickPayException], carrying the decoded [SlickPayError] or, if that can't be read,
     * one built from the status description.
     */
    private suspend inline fun <reified T> request(
        method: HttpMethod,
        path: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): T {
        // Plain concatenation: paths start with "/", so a base ending in "/" would give "//".
        // Plain concatenation with no separator added, so paths start with "/" and base should
        // have no trailing slash, or the URL gets "//".
        val resp = http.request(base + path) {
            this.method = method
            header(HttpHeaders.Authorization, auth)
            header(HttpHeaders.Accept, ContentType.Application.Json)
            contentType(ContentType.Application.Json)
            // Runs after the defaults, so a body set here goes out with the JSON content type
            // already declared.
            // Runs last, so a caller's block can replace the method and content type set above.
            // The caller's block runs after the defaults, so it can attach a body or further
            // headers.
            // The caller's block runs after the defaults, so it can add to or replace the headers
            // set above.
            block()
        }
        // Any non-2xx status, including redirects left unfollowed, ends here.
        if (!resp.status.isSuccess()) {
            // An unreadable error body must not replace the failure, so the status description is
            // used instead and the status code is still thrown.
            // The error body may be empty, non-JSON or of another shape, so a failed decode falls
            // back to the status text and the numeric status is still thrown.
            val err = runCatching { resp.body<SlickPayError>() }
                .getOrElse { SlickPayError(resp.status.description) }
            // Carries the numeric status, e.g. 404, alongside the parsed or fallback error.
            throw SlickPayException(resp.status.value, err)
        }
        return resp.body()
    }

    /**
     * Both functions are inline with reified T so that body<T>() can know the target type at
     * runtime.
     */
    private suspend inline fun <reified T : Any> getJson(path: String): T = request(HttpMethod.Get, path)

    /** Execute a request against [base] and return the decoded body or throw [SlickPayException]. */
    private suspend inline fun <reified T : Any> roundTrip(
        method: HttpMethod,
        path: String,
        body: Any?,
    ): T {
        val response: HttpResponse = http.request(base + path) {
            this.method = method
            header(HttpHeaders.Authorization, auth)
            header(HttpHeaders.Accept, ContentType.Application.Json)
            contentType(ContentType.Application.Json)
            // A null body sends no payload, though the JSON Content-Type header is still set.
            if (body != null) {
                setBody(body)
            }
        }
        if (response.status.isSuccess()) {
            return response.body<T>()
        }
        // Map error responses to the typed SlickPayError body when possible.
        val error = runCatching { response.body<SlickPayError>() }
            .getOrElse { SlickPayError(response.status.description) }
        // The numeric status code goes with the error so callers can tell failures apart.
        throw SlickPayException(response.status.value, error)
    }

    /**
     * Closing shuts the shared HttpClient, so inner clients can't send requests afterward.
     * Closes the shared HttpClient, so this client can't send requests afterwards.
     * Shuts down the shared engine; no request can be made afterwards.
     */
    override fun close() {
        http.close()
    }

    /** Creates a customer account. */
    suspend fun createCustomerAccount(
        request: CreateAccountRequest,
        idempotencyKey: String? = null,
    ): AccountResponse = accounts.create(request, idempotencyKey)

    // ─── Resources ───────────────────────────────────────────────────────────

    /** Accounts API. Base path: `/api/v2/users/accounts`. */
    public val accounts: AccountsClient = AccountsClient()
    /**
     * Every resource client shares the same HTTP client, base URL and bearer header.
     */
    public val contacts: ContactsClient = ContactsClient()
    /** Transfer endpoints. */
    public val transfers: TransfersClient = TransfersClient()
    public val invoices: InvoicesClient = InvoicesClient()
    public val aggregations: AggregationsClient = AggregationsClient()

    /**
     * Inner, so requests reuse the enclosing base and auth.
     * An inner class, so its calls reach the enclosing client's helpers.
     */
    public inner class AccountsClient {

        /** Creates an account from [request]. */
        // A non-null idempotencyKey goes out as the Idempotency-Key header.
        public suspend fun create(request: CreateAccountRequest, idempotencyKey: String? = null): AccountResponse =
            request(HttpMethod.Post, "/api/v2/users/accounts") {
                idemHeader(idempotencyKey)?.let { header(it.first, it.second) }
                setBody<Any>(request)
            }

        public suspend fun list(page: Int? = null, offset: Int? = null): PaginatedResponse<Account> {
            val response = http.request(base + "/api/v2/users/accounts") {
                method = HttpMethod.Get
                // The auth value is sent verbatim, so any scheme prefix must already be part of it.
                header("Authorization", auth)
                header("Accept", ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                // Page and offset are sent only when non-null, so omitted values add no query parameter.
                page?.let { parameter("page", it) }
                offset?.let { parameter("offset", it) }
            }
            return if (response.status.isSuccess()) response.body()
            else {
                // Fall back to the status description when the error body can't be read
                val err = runCatching { response.body<SlickPayError>() }
                    .getOrElse { SlickPayError(response.status.description) }
                // Every non-success status throws, carrying the numeric HTTP code.
                throw SlickPayException(response.status.value, err)
            }
        }

        /** An account of the user by its [uuid]. */
        suspend fun get(uuid: String): AccountResponse =
            this@SlickPayClient.get("/api/v2/users/accounts/$uuid")

        /**
         * Update an existing account. Returns the account record.
         */
        public suspend fun update(uuid: String, request: UpdateAccountRequest): AccountResponse =
            roundTrip(HttpMethod.Put, "/api/v2/users/accounts/${uuid}", request)

        // The uuid goes into the path exactly as given.
        suspend fun delete(uuid: String): AccountResponse =
            this@SlickPayClient.delete<AccountResponse>("/api/v2/users/accounts/$uuid")
    }

    // ---- Contacts ----

    /**
     * /users — Contacts.
     *
     * Inner class, so requests use the outer client's base and auth.
     */
    inner class ContactsClient internal constructor() {
        /**
         * Returns a parsed contact only on 2xx responses.
         */
        suspend fun create(request: CreateContactRequest): ContactResponse {
            val path = "/api/v2/users/contacts"
            val builder = HttpRequestBuilder().apply {
                url(base + path)
                method = HttpMethod.Post
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                setBody<Any>(request)
            }
            val response = HttpStatement(builder, http).execute()
            return if (response.status.isSuccess()) {
                response.body()
            } else {
                // Fall back to the status description when the error body can't be read
                val error = runCatching { response.body<SlickPayError>() }
                    .getOrElse { SlickPayError(message = response.status.description) }
                // Any non-2xx status throws, carrying the numeric code plus either the parsed
                // error body or one holding only the status description.
                throw SlickPayException(response.status.value, error)
            }
        }

        /** `GET /api/v2/users/contacts` — paginated list of contacts. */
        suspend fun list(page: Int? = null, offset: Int? = null): PaginatedResponse<Contact> {
            val response = http.prepareGet("$base/api/v2/users/contacts") {
                header("Authorization", auth)
                header("Accept", ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                // A null page or offset omits that query parameter entirely.
                page?.let { parameter("page", it) }
                offset?.let { parameter("offset", it) }
            }.execute()
            // Non-2xx statuses throw SlickPayException with the status code; an error body that
            // won't parse as SlickPayError falls back to the status description.
            return when {
                response.status.isSuccess() -> response.body()
                else -> throw SlickPayException(response.status.value, runCatching { response.body<SlickPayError>() }.getOrElse { SlickPayError(response.status.description) })
            }
        }

        /**
         * Any non-2xx status throws SlickPayException instead of returning.
         */
        suspend fun get(uuid: String): ContactResponse {
            val response = http.request(base + "/api/v2/users/contacts/" + uuid) {
                method = HttpMethod.Get
                // The auth string goes out unchanged as the Authorization value, so any scheme
                // prefix the server expects must already be part of it.
                header("Authorization", auth)
                header("Accept", ContentType.Application.Json)
                contentType(ContentType.Application.Json)
            }
            if (response.status.isSuccess()) {
                return response.body<ContactResponse>()
            }
            // Fall back to the status description when the error body can't be read.
            val error = runCatching {
                response.body<SlickPayError>()
            }.getOrElse { SlickPayError(response.status.description) }
            // The numeric status travels alongside the error, so callers can branch on it even
            // when only the status description was recovered.
            throw SlickPayException(response.status.value, error)
        }

        /**
         * Sends a PUT for one contact and returns the decoded contact. Any non-2xx status throws
         * SlickPayException instead.
         */
        public suspend fun update(uuid: String, request: UpdateContactRequest): ContactResponse {
            val response = http.request("$base/api/v2/users/contacts/$uuid") {
                method = HttpMethod.Put
                // The auth value is sent verbatim, so it must already include any scheme prefix
                // the API expects.
                header("Authorization", auth)
                header("Accept", ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                setBody<Any>(request)
            }
            if (response.status.isSuccess()) {
                return response.body<ContactResponse>()
            }
            // Fall back to the status description when the error body can't be read
            val error = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(response.status.description) }
            // The exception carries the numeric status, such as 404, along with the parsed or
            // fallback error.
            throw SlickPayException(response.status.value, error)
        }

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

    // ---- Transfers (v2) ----

    /**
     * Inner so every request uses this client's base URL and Authorization value.
     * This is an inner class, so each call reuses this client's trimmed base URL and its prebuilt
     * Authorization header.
     */
    inner class TransfersClient {
        /**
         * Calculates the SlickPay commission for a transfer of [amount].
         * `POST /api/v2/users/transfers/commission`.
         */
        suspend fun calculateCommission(amount: Long): CommissionResponse {
            val response: HttpResponse = http.post("$base/api/v2/users/transfers/commission") {
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                // The amount is sent unchanged as a JSON object, so 1500 becomes {"amount":1500};
                // no unit conversion happens here.
                setBody<Any>(mapOf("amount" to amount))
            }
            if (response.status.isSuccess()) return response.body()
            // Fall back to the status text when the error body cannot be read
            val err = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(response.status.description) }
            // Every non-2xx response ends here, carrying the numeric status code with either the
            // parsed error or the fallback.
            throw SlickPayException(response.status.value, err)
        }

        // ─── POST /api/v2/users/transfers — Create transfer ──────────────────────────────────────
        public suspend fun create(request: CreateTransferRequest): TransferResponse {
            val response = http.post("$base/api/v2/users/transfers") {
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                // The body is sent with an untyped (Any) type info.
                setBody<Any>(request)
            }
            // Any non-2xx status throws here, so only successful responses are decoded as
            // TransferResponse.
            if (!response.status.isSuccess()) {
                // When the error body is missing or doesn't parse as SlickPayError, the HTTP
                // status description is used instead, so a failed request always throws
                // SlickPayException with the status code.
                val err = runCatching { response.body<SlickPayError>() }
                    .getOrElse { SlickPayError(response.status.description) }
                throw SlickPayException(response.status.value, err)
            }
            return response.body()
        }

        /** `GET /api/v2/users/transfers/{id}` — an existing transfer. */
        public suspend fun get(id: String): TransferResponse =
            request(HttpMethod.Get, "/api/v2/users/transfers/$id")

        /**
         * `GET /api/v2/users/transfers` — List your transfers with pagination.
         *
         * Returns a paginated list of transfers.
         *
         * @param page — Page number to fetch.
         * @param offset — Offset for pagination.
         * @throws SlickPayException on an HTTP error status (4xx/5xx).
         */
        suspend fun list(page: Int? = null, offset: Int? = null): PaginatedResponse<JsonElement> {
            val response = http.request {
                url("$base/api/v2/users/transfers")
                method = HttpMethod.Get
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                // A null page or offset adds no query parameter at all, rather than sending an
                // empty value.
                page?.let { parameter("page", it) }
                offset?.let { parameter("offset", it) }
            }
            return if (response.status.isSuccess()) {
                response.body<PaginatedResponse<JsonElement>>()
            } else {
                // Fall back to the status description when the error body can't be read
                val error = runCatching { response.body<SlickPayError>() }
                    .getOrElse { SlickPayError(response.status.description) }
                // Every non-2xx response throws, carrying the numeric status with the parsed or
                // fallback error.
                throw SlickPayException(response.status.value, error)
            }
        }

        /** Update a transfer. */
        public suspend fun update(id: String, request: UpdateTransferRequest): TransferResponse {
            // base must not end with a slash, or the path gets a double slash; id is appended as
            // given.
            val response = http.request(base + "/api/v2/users/transfers/" + id) {
                method = HttpMethod.Put
                header("Authorization", auth)
                header("Accept", ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                setBody<Any>(request)
            }
            // Only 200–299 counts as success; any other status, including redirects that reach
            // here, throws.
            if (!response.status.isSuccess()) {
                // Fall back to the status description when the error body can't be read
                val error = runCatching { response.body<SlickPayError>() }
                    .getOrElse { SlickPayError(response.status.description) }
                // The numeric status goes with the error so callers can branch on it.
                throw SlickPayException(response.status.value, error)
            }
            return response.body()
        }

        /**
         * Qualified with this@SlickPayClient because an unqualified call would resolve to this
         * method and recurse.
         */
        public suspend fun delete(id: String): TransferResponse =
            this@SlickPayClient.delete("/api/v2/users/transfers/$id")
    }

    /**
     * `/api/v2/users/invoices` — the invoices of the account.
     * Responses are paginated (`?page&offset`); each item is surfaced here as a raw [JsonElement].
     *
     * Inner so every call shares the outer client's http, auth and base.
     * Inner, so it uses the outer client's base, auth and http.
     * Inner so requests reuse the outer client's base and auth.
     * Inner, so it uses the outer client's http, base and auth.
     */
    inner class InvoicesClient {
        /**
         * Any non-2xx status throws SlickPayException carrying the numeric status code.
         */
        suspend fun calculateCommission(amount: Long): CommissionResponse =
            with(
                http.post("$base/api/v2/users/invoices/commission") {
                    // auth is sent verbatim as the Authorization header, so it must already carry
                    // any scheme prefix.
                    header(HttpHeaders.Authorization, auth)
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                    contentType(ContentType.Application.Json)
                    setBody<Any>(mapOf("amount" to amount))
                }
            ) {
                // An unreadable error body falls back to the HTTP status description.
                if (status.isSuccess()) call.body()
                else runCatching { call.body<SlickPayError>() }.getOrElse { SlickPayError(status.description) }
                    .let { throw SlickPayException(status.value, it) }
            }

        /** `POST /api/v2/users/invoices`. */
        public suspend fun create(request: CreateInvoiceRequest): InvoiceResponse {
            val response = http.post("$base/api/v2/users/invoices") {
                // The credentials string is sent unchanged as the whole Authorization value, and
                // no scheme prefix is added here.
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                setBody<Any>(request)
            }
            if (response.status.isSuccess()) {
                return response.body<InvoiceResponse>()
            }
            // Non-2xx: parse the body as a SlickPayError; fall back to the status
            // description when the body can't be read.
            val err = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(message = response.status.description) }
            // The numeric HTTP status travels with the parsed or fallback error, so callers still
            // get it when the body was unreadable.
            throw SlickPayException(response.status.value, err)
        }

        // InvoicesClient.get builds the authorised GET request for one invoice, returns the body on success,
        // and otherwise throws a SlickPayException carrying the error body or the status text.
        public suspend fun get(id: String): InvoiceResponse {
            val r = http.get(base + "/api/v2/users/invoices/$id") {
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
            }
            // Any 2xx status decodes the body as InvoiceResponse.
            if (r.status.isSuccess()) return r.body()
            // If the error body can't be decoded as SlickPayError, the status description is used
            // instead, so the exception always carries an error.
            val err = runCatching { r.body<SlickPayError>() }.getOrElse { SlickPayError(r.status.description) }
            throw SlickPayException(r.status.value, err)
        }

        suspend fun list(page: Int? = null, offset: Int? = null): PaginatedResponse<JsonElement> {
            // Plain concatenation, so base should not end with a slash.
            val response = http.request(base + "/api/v2/users/invoices") {
                method = HttpMethod.Get
                header("Authorization", auth)
                header("Accept", ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                // A null page or offset omits that parameter entirely, so the server's default
                // applies instead of zero.
                page?.let { parameter("page", it) }
                offset?.let { parameter("offset", it) }
            }
            if (response.status.isSuccess()) return response.body()
            // Fall back to the status description when the error body can't be read
            val error = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(response.status.description) }
            // Every non-2xx status ends here, giving the caller the numeric code with the parsed
            // or fallback error.
            throw SlickPayException(response.status.value, error)
        }

        /**
         * Sends the request as a PUT to the invoice with this id. Returns the parsed invoice, or
         * throws SlickPayException carrying the HTTP status code.
         */
        suspend fun update(id: String, request: UpdateInvoiceRequest): InvoiceResponse {
            val response = http.request {
                url("$base/api/v2/users/invoices/$id")
                method = HttpMethod.Put
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                setBody<Any>(request)
            }
            // Only 2xx statuses are decoded as an invoice. Every other status ends in the
            // exception below.
            if (response.status.isSuccess()) return response.body<InvoiceResponse>()
            // Fall back to the status description when the error body can't be read
            val err = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(response.status.description) }
            throw SlickPayException(response.status.value, err)
        }

        /**
         * POST /users/invoices — générer une facture mobile simple
         */
        suspend fun generateMobile(request: InvoiceRequest): InvoiceResponse = post("/api/users/invoices", request)

        /**
         * POST /v2/users/invoices — facture guichet, chèque CCP ou virement bancaire
         */
        suspend fun generate(request: InvoiceV2Request): InvoiceResponse = post("/api/v2/users/invoices", request)

        /**
         * DELETE /api/v2/users/invoices/{id}
         */
        suspend fun delete(id: String): InvoiceResponse {
            val response = http.request(base + "/api/v2/users/invoices/" + id) {
                method = HttpMethod.Delete
                // The auth value is sent unchanged, so any scheme prefix must already be part of
                // it.
                header("Authorization", auth)
                header("Accept", ContentType.Application.Json)
                contentType(ContentType.Application.Json)
            }
            if (response.status.isSuccess()) {
                return response.body()
            }
            // Fall back to the status text when the error body can't be read
            val error = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(response.status.description) }
            // Carries the HTTP status code alongside the parsed or fallback error.
            throw SlickPayException(response.status.value, error)
        }

        /**
         * GET /users/invoices — récupérer les factures impayées
         */
        suspend fun getPending(): PendingInvoiceResponse = getJson("/api/users/invoices")

        /**
         * GET /users/invoices/{id} — vérifier le statut de paiement par id
         */
        suspend fun verifyById(id: String): VerifyInvoiceResponse = getJson("/api/users/invoices/$id")

        /**
         * GET /users/invoices/getInvoice/{refTransaction} — vérifier par référence
         */
        suspend fun verifyByRef(ref: String): VerifyInvoiceResponse = getJson("/api/users/invoices/getInvoice/$ref")
    }

    /**
     * Aggregations endpoints.
     *
     * An inner class, so requests share the enclosing client's base URL, auth header value and
     * http instance.
     * Inner class, so calls share the outer client's connection pool, base URL and auth header.
     * Inner so it shares the outer client's http, base and auth.
     * Inner, so every call uses the outer client's base and auth.
     */
    inner class AggregationsClient {
        /**
         * Calculates the SlickPay commission for an aggregation.
         */
        suspend fun calculateCommission(
            request: AggregationCommissionRequest,
        ): AggregationCommissionResponse {
            val r = http.request {
                url("$base/api/v2/users/aggregations/commission")
                method = HttpMethod.Post
                // The auth value is sent verbatim, so it must already hold any scheme prefix.
                header("Authorization", auth)
                header("Accept", ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                // The body is sent with the type info of Any.
                setBody<Any>(request)
            }
            // Only 2xx responses are decoded as AggregationCommissionResponse.
            return if (r.status.isSuccess()) {
                r.body()
            } else {
                // If the error body cannot be decoded as SlickPayError, the HTTP status
                // description is used instead, so the exception always carries an error.
                throw SlickPayException(
                    statusCode = r.status.value,
                    error = runCatching { r.body<SlickPayError>() }
                        .getOrElse { SlickPayError(message = r.status.description) },
                )
            }
        }

        /** Creates an aggregation and returns the decoded response. */

        public suspend fun create(request: CreateAggregationRequest): AggregationResponse =
            post("/api/v2/users/aggregations", request)

        // Fetches one aggregation by id; a non-2xx response becomes a SlickPayException.
        suspend fun get(id: String): AggregationResponse {
            val path = "/api/v2/users/aggregations/" + id
            val response = http.get(base + path) {
                header(HttpHeaders.Authorization, auth)
                accept(ContentType.Application.Json)
                contentType(ContentType.Application.Json)
            }
            if (!response.status.isSuccess()) {
                // When the error body can't be read as a SlickPayError, the status description
                // stands in, so a SlickPayException carrying the status code is still thrown.
                val err = runCatching { response.body<SlickPayError>() }
                    .getOrElse { SlickPayError(response.status.description) }
                throw SlickPayException(response.status.value, err)
            }
            return response.body()
        }

        suspend fun list(page: Int? = null, offset: Int? = null): PaginatedResponse<JsonElement> = run {
            val response = http.request {
                url("$base/api/v2/users/aggregations")
                method = HttpMethod.Get
                // The auth value is sent verbatim; no scheme prefix is added.
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                // Each of page and offset is sent only when non-null.
                page?.let { parameter("page", it) }
                offset?.let { parameter("offset", it) }
            }
            // Any non-2xx status throws SlickPayException with the numeric code rather than
            // returning a page.
            if (response.status.isSuccess()) response.body<PaginatedResponse<JsonElement>>()
            else throw SlickPayException(
                response.status.value,
                // Fall back to the status text when the error body can't be read
                runCatching { response.body<SlickPayError>() }
                    .getOrElse { SlickPayError(response.status.description) },
            )
        }

        /** PUT /api/v2/users/aggregations/{id} — update an aggregation. */
        public suspend fun update(id: String, request: UpdateAggregationRequest): AggregationResponse =
            put("/api/v2/users/aggregations/$id", request)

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

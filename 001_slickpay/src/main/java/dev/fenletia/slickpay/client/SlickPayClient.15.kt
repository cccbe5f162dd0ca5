package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.CreateTransferRequest
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import dev.fenletia.slickpay.models.TransferResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Client for the SlickPay API.
 */
public class SlickPayClient internal constructor(
    private val environment: SlickPayEnvironment,
    private val secretKey: String,
    internal val http: HttpClient,
) : AutoCloseable {

    /**
     * Built once per client and sent on every request.
     */
    private val auth: String = "Bearer $secretKey"

    private val base: String = environment.baseUrl

    /** Transfer endpoints. */
    public inner class TransfersClient internal constructor() {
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
    }
}

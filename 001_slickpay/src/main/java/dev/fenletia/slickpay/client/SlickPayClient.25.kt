package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.InvoiceRequest
import dev.fenletia.slickpay.models.InvoiceResponse
import dev.fenletia.slickpay.models.InvoiceV2Request
import dev.fenletia.slickpay.models.PendingInvoiceResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import dev.fenletia.slickpay.models.VerifyInvoiceResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class SlickPayClient(private val auth: String, private val base: String): AutoCloseable {

    /**
     * Inner so every call shares the outer client's http, auth and base.
     */
    inner class InvoicesClient {
        /**
         * POST /users/invoices — générer une facture mobile simple
         */
        suspend fun generateMobile(request: InvoiceRequest): InvoiceResponse              = TODO()

        /**
         * POST /v2/users/invoices — facture guichet, chèque CCP ou virement bancaire
         */
        suspend fun generate(request: InvoiceV2Request): InvoiceResponse                  = TODO()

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
        suspend fun getPending(): PendingInvoiceResponse                                  = TODO()

        /**
         * GET /users/invoices/{id} — vérifier le statut de paiement par id
         */
        suspend fun verifyById(id: String): VerifyInvoiceResponse                         = TODO()

        /**
         * GET /users/invoices/getInvoice/{refTransaction} — vérifier par référence
         */
        suspend fun verifyByRef(ref: String): VerifyInvoiceResponse                       = TODO()
    }


    /**
     * Shuts down the shared engine; no request can be made afterwards.
     */
    override fun close() { http.close() }

    /**
     * Internal but usable from public inline functions of this module.
     */
    @PublishedApi
    internal val http = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            // Fields the models do not declare are skipped instead of failing decoding.
            json(Json { ignoreUnknownKeys = true })
        }
        // Non-2xx responses must come back as values rather than throw, so delete can turn any
        // failure status into a SlickPayException carrying the API error body.
        expectSuccess = false
    }
}

package dev.fenletia.slickpay.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for creating an invoice. Only amount is required. Every other field defaults to
 * null, and kotlinx.serialization leaves out fields still at their default unless the Json
 * instance sets encodeDefaults. Keys match the property names, except the three webhook fields,
 * which use snake_case.
 */
@Serializable
data class CreateInvoiceRequest(
    /**
     * The total amount of the invoice.
     */
    val amount: Long,
    val url: String? = null,
    /**
     * The user account the invoice should be set for.
     */
    val account: String? = null,
    val contact: String? = null,
    /**
     * Generates a QR-code when this field is applied with a 'true' value.
     */
    val qrcode: Boolean? = null,
    /**
     * First name of the invoice payer.
     */
    val firstname: String? = null,
    /**
     * Last name of the invoice payer.
     */
    val lastname: String? = null,
    /**
     * Phone of the invoice payer.
     */
    val phone: String? = null,
    /**
     * Email address of the invoice payer.
     */
    val email: String? = null,
    /**
     * The billing address of the invoice payer.
     */
    val address: String? = null,
    /**
     * The webhook URL.
     */
    @SerialName("webhook_url")
    val webhookUrl: String? = null,
    /**
     * The signature for the webhook requests.
     */
    @SerialName("webhook_signature")
    val webhookSignature: String? = null,
    /**
     * The metadata for the webhook.
     */
    @SerialName("webhook_meta_data")
    val webhookMetaData: Map<String, String>? = null,
    /**
     * The note which appears together with the invoice.
     */
    val note: String? = null,
    /**
     * The invoice items.
     */
    val items: List<InvoiceItem>? = null
)

/** The body of POST /api/users/invoices, the same fields as [CreateInvoiceRequest]. */
typealias InvoiceRequest = CreateInvoiceRequest

/** The body of POST /api/v2/users/invoices. */
typealias InvoiceV2Request = CreateInvoiceRequest

/*
 * Exception carrying a status code and SlickPayError; its message combines both.
 */
package dev.fenletia.slickpay.models

class SlickPayException(
    val statusCode: Int,
    val error: SlickPayError,
) : Exception("SlickPay API error $statusCode: ${error.message}")

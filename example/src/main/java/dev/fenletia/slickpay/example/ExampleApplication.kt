package dev.fenletia.slickpay.example

import dev.fenletia.slickpay.client.SlickPayClient
import dev.fenletia.slickpay.models.CreateInvoiceRequest
import kotlinx.coroutines.runBlocking
import org.springframework.boot.ApplicationRunner
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean

/**
 * Gets its SlickPayClient from the starter, creates an invoice for the amount given on the command
 * line, reads it back and prints both answers.
 */
@SpringBootApplication
class ExampleApplication {

    @Bean
    fun invoiceRunner(client: SlickPayClient) = ApplicationRunner { args ->
        val amount = args.nonOptionArgs.first().toLong()
        runBlocking {
            val created = client.invoices.create(CreateInvoiceRequest(amount))
            println("Created: $created")
            println("Read back: ${client.invoices.get(created.id.toString())}")
        }
    }
}

fun main(args: Array<String>) {
    runApplication<ExampleApplication>(*args).close()
}

/*
 * Boots a Spring Boot application with auto-configuration against a SlickPayStub and checks how
 * the slickpay.* properties decide the SlickPayClient bean. run passes them as command-line
 * arguments and can register the application's own client first. The tests cover three cases: a
 * client built from the properties, no client or a failed start when the key is absent or blank,
 * and an application client that the configuration keeps and closes with the context.
 */
package dev.fenletia.slickpay.spring

import dev.fenletia.slickpay.client.SlickPayClient
import dev.fenletia.slickpay.stubs.SlickPayStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.springframework.boot.SpringBootConfiguration
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.boot.builder.SpringApplicationBuilder
import org.springframework.context.ApplicationContextInitializer
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.support.GenericApplicationContext
import java.util.function.Supplier
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** An application that gets its auto-configurations from the registered imports files. */
@SpringBootConfiguration
@EnableAutoConfiguration
class TestApplication

class SlickPayAutoConfigurationTest {
    private val stub = SlickPayStub(KEY)
    /**
     * The stub starts when the test instance is built. Unlike the client tests, this URL has no
     * trailing slash.
     */
    private val url = "http://127.0.0.1:${stub.start(0)}"

    @AfterEach
    fun stop() = stub.stop()

    /**
     * The initializer registers own as a bean before the context refreshes, so the
     * auto-configuration sees an existing SlickPayClient.
     */
    private fun run(vararg args: String, own: SlickPayClient? = null): ConfigurableApplicationContext =
        SpringApplicationBuilder(TestApplication::class.java)
            .initializers(ApplicationContextInitializer<GenericApplicationContext> { context ->
                own?.let { context.registerBean(SlickPayClient::class.java, Supplier { it }) }
            })
            .run("--spring.main.banner-mode=off", *args)

    @Test
    fun clientFromPropertiesReachesTheApi() {
        run("--slickpay.api-key=$KEY", "--slickpay.base-url=$url").use { context ->
            val client = context.getBean(SlickPayClient::class.java)
            // 1000 * 15 / 1000 = 15.
            assertEquals(15L, runBlocking { client.transfers.calculateCommission(1000) }.commission)
        }
    }

    @Test
    fun apiKeyDecidesWhetherThereIsAClient() {
        // With no api-key there is no client bean, and ifAvailable returns null.
        run("--slickpay.base-url=$url").use { context ->
            assertNull(context.getBeanProvider(SlickPayClient::class.java).ifAvailable)
        }
        val failure = assertFails { run("--slickpay.api-key= ", "--slickpay.base-url=$url") }
        // Startup failures come wrapped, so the whole cause chain is searched for the blank-key
        // message.
        assertTrue(generateSequence(failure) { it.cause }.any { it.message == "slickpay.api-key must not be blank" })
    }

    @Test
    fun applicationClientIsUsedAndClosedWithTheContext() {
        val own = SlickPayClient(KEY, url)
        // The key "other" would get 401 from the stub, so the successful call shows that the bean
        // is own.
        run("--slickpay.api-key=other", own = own).use { context ->
            assertSame(own, context.getBean(SlickPayClient::class.java))
            assertEquals(1, runBlocking { own.invoices.calculateCommission(100) }.success)
        }
        // Closing the context closed own, so later calls fail.
        assertFails { runBlocking { own.invoices.calculateCommission(100) } }
    }

    private companion object {
        const val KEY = "spring-test-key"
    }
}

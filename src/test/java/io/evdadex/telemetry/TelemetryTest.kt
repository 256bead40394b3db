/*
 * Tests that Telemetry.init builds one tracer, registers it globally with a propagator that uses
 * the traceparent header, and sends each span to a logging exporter and to a gRPC OTLP collector
 * whose address it reads from a system property. A mock HTTP/2 server stands in as that collector
 * for each test. Test a leaves Telemetry without a tracer and resets the global state, so test b's
 * first init can succeed. Test b also checks the span's device resource attributes and that a
 * later init is rejected.
 */
package io.evdadex.telemetry

import android.os.Build
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.OpenTelemetry
import io.opentelemetry.exporter.logging.LoggingSpanExporter
import io.opentelemetry.sdk.trace.ReadableSpan
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes
import okhttp3.Protocol
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import java.util.logging.Logger
import java.util.logging.SimpleFormatter
import java.util.logging.StreamHandler

// Telemetry's tracer and the global OpenTelemetry outlive each test, so the tests run in name order.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class TelemetryTest {
    /**
     * Prior-knowledge HTTP/2 means no TLS or upgrade handshake, which gRPC over a plain http URL
     * needs.
     */
    private val collector = MockWebServer().apply { protocols = listOf(Protocol.H2_PRIOR_KNOWLEDGE) }

    @Before
    fun startCollector() {
        collector.start()
        // The port is new on each start, so the property is set again before each test and read by
        // init.
        System.setProperty("telemetry.endpoint", collector.url("/").toString())
    }

    @After
    fun stopCollector() = collector.shutdown()

    @Test
    fun a_initAfterAnotherGlobalRegistrationThrowsAndLeavesTracerNull() {
        GlobalOpenTelemetry.resetForTest()
        // Registering a no-op global first makes Telemetry's own global registration fail.
        GlobalOpenTelemetry.set(OpenTelemetry.noop())
        assertThrows(IllegalStateException::class.java) { Telemetry.init("device-0") }
        assertNull(Telemetry.getTracer())
        // Clears the no-op so test b's init can register.
        GlobalOpenTelemetry.resetForTest()
    }

    @Test
    fun b_initTracesWithDeviceResourceToLogAndEndpointOnce() {
        val log = ByteArrayOutputStream()
        val handler = StreamHandler(log, SimpleFormatter())
        // The handler captures what LoggingSpanExporter writes through java.util.logging, and
        // flush pushes it into log before the check.
        Logger.getLogger(LoggingSpanExporter::class.java.name).addHandler(handler)

        Telemetry.init("device-1")
        val tracer = Telemetry.getTracer()!!
        val span = tracer.spanBuilder("checkout").startSpan()
        span.end()
        handler.flush()
        assertTrue(log.toString().contains("'checkout'"))

        val resource = (span as ReadableSpan).toSpanData().resource
        assertEquals("io.evdadex.android-sdk", resource.getAttribute(ResourceAttributes.SERVICE_NAME))
        assertEquals("device-1", resource.getAttribute(ResourceAttributes.HOST_NAME))
        assertEquals("Android ${Build.VERSION.RELEASE}", resource.getAttribute(ResourceAttributes.OS_DESCRIPTION))
        assertEquals("opentelemetry", resource.getAttribute(ResourceAttributes.TELEMETRY_SDK_NAME))
        assertTrue(GlobalOpenTelemetry.getPropagators().textMapPropagator.fields().contains("traceparent"))

        // Export runs in the background, so this waits up to 15 seconds for the request.
        val request = collector.takeRequest(15, TimeUnit.SECONDS)!!
        assertEquals("/opentelemetry.proto.collector.trace.v1.TraceService/Export", request.path)
        assertEquals("YOUR_SIGNOZ_ACCESS_TOKEN", request.getHeader("signoz-access-token"))
        val body = request.body.readUtf8()
        assertTrue(body.contains("checkout") && body.contains("device-1"))

        // A second init fails and keeps the first tracer.
        assertThrows(IllegalStateException::class.java) { Telemetry.init("device-2") }
        assertSame(tracer, Telemetry.getTracer())
    }
}

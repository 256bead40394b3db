/*
 * Sets up OpenTelemetry tracing for the app and hands out one shared tracer. init describes the
 * device as a resource, attaches two span processors, registers the SDK globally and keeps a
 * tracer in companion state. getTracer only returns that stored tracer, so init must run before
 * any spans are made.
 */
package io.evdadex.telemetry

import android.os.Build
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator
import io.opentelemetry.context.propagation.ContextPropagators
import io.opentelemetry.exporter.logging.LoggingSpanExporter
import io.opentelemetry.exporter.otlp.trace.OtlpGrpcSpanExporter
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.resources.Resource
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes

class Telemetry {
    companion object {

        /**
         * Default export target; init uses the telemetry.endpoint system property instead when it
         * is set.
         */
        private const val TELEMETRY_ENDPOINT = "https://ingest.us.signoz.cloud:443/v1/traces"
        /**
         * Sent as the access-token header with every export request.
         */
        private const val TELEMETRY_API_KEY = "YOUR_SIGNOZ_ACCESS_TOKEN"

        /**
         * Written by init and read by getTracer; it stays null until init completes.
         */
        private var tracer: Tracer? = null

        @JvmStatic
        fun init(identifier: String) {
            // The default resource is merged with these attributes, and on a key clash the
            // merged-in values win. The caller's identifier is reported as the host name.
            val otelResource = Resource.getDefault()
                .merge(
                    Resource.create(
                        Attributes.of(
                            ResourceAttributes.SERVICE_NAME, "io.evdadex.android-sdk",
                            ResourceAttributes.HOST_NAME, identifier,
                            ResourceAttributes.DEVICE_MODEL_IDENTIFIER, Build.MODEL,
                            ResourceAttributes.DEVICE_MODEL_NAME, Build.DEVICE,
                            ResourceAttributes.OS_VERSION, Build.VERSION.RELEASE,
                            ResourceAttributes.OS_DESCRIPTION, "Android ${Build.VERSION.RELEASE}"
                        )
                    )
                )

            // Replace with your SigNoz endpoint and header
            val otlpExporter = OtlpGrpcSpanExporter.builder()
                .setEndpoint(System.getProperty("telemetry.endpoint", TELEMETRY_ENDPOINT))
                .addHeader("signoz-access-token", TELEMETRY_API_KEY)
                .build()

            // Every ended span reaches both processors. The simple one logs it at once, and the
            // batch one queues it for background gRPC export.
            val sdkTracerProvider = SdkTracerProvider.builder()
                .addSpanProcessor(SimpleSpanProcessor.create(LoggingSpanExporter.create()))
                .addSpanProcessor(BatchSpanProcessor.builder(otlpExporter).build())
                .setResource(otelResource)
                .build()

            // OpenTelemetry is registered globally and can only be initialized once
            val openTelemetrySdk = OpenTelemetrySdk.builder()
                .setTracerProvider(sdkTracerProvider)
                .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
                .buildAndRegisterGlobal()

            // Name and version of the instrumentation scope on every span from this tracer.
            tracer = openTelemetrySdk.getTracer("android-tracer", "1.0.0")
        }


        /**
         * Null before init, so callers must check for it.
         */
        @JvmStatic
        fun getTracer(): Tracer? {
            return tracer
        }
    }
}

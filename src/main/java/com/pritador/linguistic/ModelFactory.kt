/*
 * Builds the adapter for an id. Each adapter gets the shared ModelResources so that whatever it
 * opens is closed along with them. An unknown id raises modelUnavailable.
 */
package com.pritador.linguistic

internal object ModelFactory {
    fun open(
        adapter: String,
        resources: ModelResources,
        cancellation: InferenceCancellation,
    ): ModelAdapter = when (adapter) {
        OfflineModelIds.voiceActivityDetector -> SileroLiteRT(resources, cancellation)
        OfflineModelIds.transcriber -> ParakeetLiteRT(resources, cancellation)
        OfflineModelIds.translator -> Small100LiteRT(resources, cancellation)
        OfflineModelIds.synthesizer -> SupertonicLiteRT(resources, cancellation)
        OfflineAdapterIds.languageTextDetector -> MLKitLanguageTextDetector(resources)
        else -> throw OfflineInferenceError.modelUnavailable
    }
}

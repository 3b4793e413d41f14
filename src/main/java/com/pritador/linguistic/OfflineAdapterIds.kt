package com.pritador.linguistic

/**
 * Adapter ids. The first is matched only here; the other four duplicate OfflineModelIds.
 */
internal object OfflineAdapterIds {
    const val languageTextDetector = "mlkit-language-id-v1"
    const val synthesizer = "supertonic-3-litert"
    const val transcriber = "parakeet-tdt-v3-litert"
    const val translator = "small100-int8-litert"
    const val voiceActivityDetector = "silero-vad-litert-6.2.3"
}

package com.pritador.linguistic

/**
 * Ids that ModelFactory maps to its four LiteRT adapters.
 */
internal object OfflineModelIds {
    const val voiceActivityDetector = "silero-vad-litert-6.2.3"
    const val transcriber = "parakeet-tdt-v3-litert"
    const val translator = "small100-int8-litert"
    const val synthesizer = "supertonic-3-litert"
}

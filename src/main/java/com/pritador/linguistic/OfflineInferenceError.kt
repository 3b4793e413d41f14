package com.pritador.linguistic

/**
 * Error whose message and code are one fixed string. The constructor is private, so only the codes
 * listed below can exist. Each property is a getter, so every access builds a new exception with
 * its own stack trace. Code that throws on one reason and catches on another must compare code,
 * because identity differs.
 */
internal class OfflineInferenceError private constructor(val code: String) : RuntimeException(code) {
    companion object {
        val invalidInput get() = OfflineInferenceError("offline_invalidInput")
        val modelUnavailable get() = OfflineInferenceError("offline_modelUnavailable")
        val modelsRequired get() = OfflineInferenceError("offline_modelsRequired")
        val languageUnsupported get() = OfflineInferenceError("offline_languageUnsupported")
        val outputTooLarge get() = OfflineInferenceError("offline_outputTooLarge")
        val sessionUnavailable get() = OfflineInferenceError("offline_sessionUnavailable")
        val inputTooLarge get() = OfflineInferenceError("offline_inputTooLarge")
        val speakerLimit get() = OfflineInferenceError("offline_speakerLimit")
        val incompatibleModel get() = OfflineInferenceError("offline_modelIncompatible")
        val runtimeUnavailable get() = OfflineInferenceError("offline_runtimeUnavailable")
        val processingFailed get() = OfflineInferenceError("offline_processingFailed")
        val cancelled get() = OfflineInferenceError("offline_cancelled")
    }
}

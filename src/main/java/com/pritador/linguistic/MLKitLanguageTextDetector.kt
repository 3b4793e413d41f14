/*
 * Identifies the language of text with ML Kit language identification for the "detect" operation.
 * It returns the best match, with its score and ranked alternatives, as JSON. The client is
 * registered with ModelResources, so closing the resources closes it.
 */
package com.pritador.linguistic

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.languageid.IdentifiedLanguage
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions
import java.io.Closeable
import org.json.JSONArray
import org.json.JSONObject

internal class MLKitLanguageTextDetector(resources: ModelResources) : ModelAdapter {
    private val identifier = LanguageIdentification.getClient(
        LanguageIdentificationOptions.Builder()
            .setConfidenceThreshold(0.01f)
            .build(),
    )

    init {
        resources.own(Closeable { identifier.close() })
    }

    override fun run(
        operation: String,
        payload: JSONObject,
        cancellation: InferenceCancellation,
    ): JSONObject {
        if (operation != "detect") throw OfflineInferenceError.invalidInput
        cancellation.check()
        val text = payload.getString("text")
        // Tasks.await blocks this thread until identification finishes. Cancellation is only
        // checked before and after, so a running call is not interrupted.
        val identified = Tasks.await(identifier.identifyPossibleLanguages(text))
            .filter { it.languageTag != LanguageIdentification.UNDETERMINED_LANGUAGE_TAG }
            .sortedWith(compareByDescending<IdentifiedLanguage> { it.confidence }.thenBy { it.languageTag })
        cancellation.check()
        val supported = payload.optJSONArray("languages") ?: JSONArray()
        // Requested tags are reduced to base languages, so "pt_BR" and "pt-PT" both match "pt". A
        // missing "languages" array means only the first four alternatives survive.
        val supportedBase = (0 until supported.length()).map { supported.getString(it).baseLanguage() }.toSet()
        // The first four alternatives are always kept; later ones only if they match a requested language.
        val alternatives = identified.drop(1).filterIndexed { index, language ->
            index < 4 || supportedBase.contains(language.languageTag.baseLanguage())
        }
        return JSONObject()
            .put("language", identified.firstOrNull()?.languageTag ?: "")
            .put("score", identified.firstOrNull()?.confidence ?: 0f)
            .put(
                "alternatives",
                JSONArray(alternatives.map {
                    JSONObject().put("language", it.languageTag).put("score", it.confidence)
                }),
            )
    }

    private fun String.baseLanguage(): String = lowercase().replace('_', '-').substringBefore('-')
}

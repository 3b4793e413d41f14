// Stand-in for ML Kit's on-device language identification (com.google.mlkit.nl.languageid), which
// is not served: it hands the work on to optimaize's language-detector and returns real
// com.google.android.gms.tasks Tasks.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.optimaize.langdetect.LanguageDetector
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import java.io.Closeable

class IdentifiedLanguage(val languageTag: String, val confidence: Float)

class LanguageIdentificationOptions private constructor(val confidenceThreshold: Float) {
  class Builder {
    private var confidenceThreshold = 0.5f

    fun setConfidenceThreshold(threshold: Float) = apply { confidenceThreshold = threshold }

    fun build() = LanguageIdentificationOptions(confidenceThreshold)
  }
}

class LanguageIdentifier internal constructor(private val options: LanguageIdentificationOptions) : Closeable {
  @Volatile private var closed = false

  /** Languages at or above the confidence threshold, most likely first; "und" when none is. */
  fun identifyPossibleLanguages(text: String): Task<List<IdentifiedLanguage>> = try {
    check(!closed) { "Language identifier is closed" }
    // Detection runs on the calling thread, and the returned Task is already complete, unlike ML
    // Kit, which identifies on a background thread.
    val found = LanguageIdentification.detector.getProbabilities(text)
      .filter { it.probability >= options.confidenceThreshold }
      .map { IdentifiedLanguage(it.locale.toString(), it.probability.toFloat()) }
    Tasks.forResult(found.ifEmpty { listOf(IdentifiedLanguage(LanguageIdentification.UNDETERMINED_LANGUAGE_TAG, 1f)) })
  } catch (error: Exception) {
    Tasks.forException(error)
  }

  override fun close() { closed = true }
}

object LanguageIdentification {
  const val UNDETERMINED_LANGUAGE_TAG = "und"

  internal val detector: LanguageDetector by lazy {
    LanguageDetectorBuilder.create(NgramExtractors.standard())
      .withProfiles(LanguageProfileReader().readAllBuiltIn())
      .probabilityThreshold(0.0)
      .seed(0L)
      .build()
  }

  @JvmStatic fun getClient(options: LanguageIdentificationOptions) = LanguageIdentifier(options)
}

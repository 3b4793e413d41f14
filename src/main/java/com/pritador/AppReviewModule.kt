/*
 * Exposes Play Store review actions to React Native JavaScript, with each method settling its
 * promise with a boolean rather than rejecting. requestInAppReview first asks Play Core for review
 * info and then launches the in-app review flow on the current activity. openStoreListing opens
 * the app's store page, trying the Play Store app first and falling back to the web listing.
 */
package com.pritador

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.play.core.review.ReviewManagerFactory

class AppReviewModule(
  reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "AppReview"

  @ReactMethod
  fun requestInAppReview(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    // The review flow needs a live activity to host its UI, so when there is none this resolves
    // false instead of failing.
    if (activity == null || activity.isFinishing || activity.isDestroyed) {
      promise.resolve(false)
      return
    }

    val reviewManager = ReviewManagerFactory.create(reactApplicationContext)
    reviewManager
      .requestReviewFlow()
      .addOnCompleteListener { requestTask ->
        if (!requestTask.isSuccessful) {
          // A failed request is settled by the failure listener below, so only a cancelled one is here.
          if (requestTask.exception == null) promise.resolve(false)
          return@addOnCompleteListener
        }

        // A successful launch only means the flow finished, because the Play API does not report
        // whether a review was shown or left.
        reviewManager
          .launchReviewFlow(activity, requestTask.result)
          .addOnCompleteListener { launchTask ->
            promise.resolve(launchTask.isSuccessful)
          }
      }
      .addOnFailureListener {
        // Settles requests that failed with an exception, pairing with the cancelled-only check
        // above so the promise is resolved once.
        promise.resolve(false)
      }
  }

  @ReactMethod
  fun openStoreListing(promise: Promise) {
    val packageName = reactApplicationContext.packageName
    val marketUri = Uri.parse("market://details?id=$packageName&showAllReviews=true")
    if (openStoreUri(marketUri)) {
      promise.resolve(true)
      return
    }

    // Fallback for devices where nothing handles the market scheme.
    val webUri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
    promise.resolve(openStoreUri(webUri))
  }

  private fun openStoreUri(uri: Uri): Boolean {
    return try {
      // FLAG_ACTIVITY_NEW_TASK is required because this starts from the application context, not
      // from an activity.
      reactApplicationContext.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      true
    } catch (e: ActivityNotFoundException) {
      false
    }
  }
}

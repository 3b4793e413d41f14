/*
 * Plays the React Native host for tests: a Robolectric activity is set as the current activity on
 * a ReactApplicationContext, and every module from the app's two packages is registered. Emitted
 * events are stored in events. runFor, runUntil and await alternate idling the main looper with
 * real sleeps, so Robolectric's clock and background threads both move on.
 */
package com.pritador

import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part for tests: modules created through the app's packages, events recorded. */
class TestHost {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val context = ReactApplicationContext(RuntimeEnvironment.getApplication()).also { it.currentActivity = activity }
  /**
   * Synchronized because modules may emit events from background threads.
   */
  val events = java.util.Collections.synchronizedList(mutableListOf<Pair<String, Any?>>())

  init {
    context.jsListener = { _, args -> events += args[0] as String to args.getOrNull(1) }
    listOf(LinguisticInferencePackage(), AppModulesPackage()).forEach { context.registerModules(it.createNativeModules(context)) }
  }

  inline fun <reified T : NativeModule> module(): T = context.getNativeModule(T::class.java)!!

  /** Runs the main looper and the clock for [milliseconds], letting background threads run too. */
  fun runFor(milliseconds: Long) {
    // Runs in steps of 10 ms, so runFor(25) runs two steps and drops the remainder.
    repeat((milliseconds / 10).toInt()) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(10)
    }
  }

  fun runUntil(limitMs: Long = 15_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + limitMs
    while (!done()) {
      check(System.currentTimeMillis() < deadline) { "Timed out" }
      runFor(10)
    }
  }

  /**
   * Fails with "Timed out" if the promise has not settled within runUntil's default 15 s.
   */
  fun await(call: (Promise) -> Unit): Result = Result().also { call(it); runUntil { it.settled } }
}

/** A promise that records how it settled. */
class Result : Promise {
  /**
   * Volatile because modules may settle a promise from another thread while runUntil polls
   * settled.
   */
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) { this.value = value; settled = true }
  override fun reject(code: String, message: String?) { this.code = code; settled = true }
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
}

/*
 * Connects a JavaScript caller to offline language models. open loads a model on a shared
 * two-thread pool and registers a session under a random handle. run queues operations on that
 * session's own thread, and cancel, close and invalidate shut work down. Every open, session and
 * request has a cancellation token, and request tokens are built from their session's token.
 * bundledModelsPath copies packaged model assets to no-backup storage again after each app update.
 */
package com.pritador

import android.content.pm.PackageManager
import android.os.Process
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.pritador.linguistic.InferenceCancellation
import com.pritador.linguistic.ModelAdapter
import com.pritador.linguistic.ModelFactory
import com.pritador.linguistic.ModelResources
import com.pritador.linguistic.OfflineInferenceError
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

class LinguisticInferenceModule(private val context: ReactApplicationContext)
  : ReactContextBaseJavaModule(context) {

  private class Session(
    val adapter: ModelAdapter,
    val resources: ModelResources,
    val cancellation: InferenceCancellation
  ) {
    /**
     * One thread per session, so runs on a session execute one at a time and a queued resource
     * release waits behind them.
     */
    val worker = Executors.newSingleThreadExecutor()
    val requests = ConcurrentHashMap<String, InferenceCancellation>()
  }

  private val opening = Executors.newFixedThreadPool(2)
  private val sessions = ConcurrentHashMap<String, Session>()
  private val openingRequests = ConcurrentHashMap<String, InferenceCancellation>()
  @Volatile private var invalidated = false

  override fun getName() = "LinguisticInference"
  /**
   * runtimeVersion is 1 only in a 64-bit process; open rejects in any other process with
   * runtimeUnavailable.
   */
  override fun getConstants() = mapOf(
    "runtimeVersion" to if (Process.is64Bit()) 1 else 0,
    "runtime" to "litert"
  )

  private fun reject(promise: Promise, error: Throwable) {
    // Picks the code from a typed error, else from a message that wholly matches the pattern (so
    // "offline_timeout" qualifies but "failed: offline_timeout" does not), else processingFailed.
    val code = ((error as? OfflineInferenceError)?.code)
      ?: error.message?.takeIf { Regex("offline_[a-zA-Z]+").matches(it) }
      ?: OfflineInferenceError.processingFailed.code
    promise.reject(code, code)
  }

  @ReactMethod
  @Throws(JSONException::class)
  fun open(adapter: String, files: ReadableMap, options: String, promise: Promise) {
    val openingId = JSONObject(options).optString(
      "_openingId",
      UUID.randomUUID().toString()
    )
    // Reuses any token that cancel already created for this id, so a cancel sent before the task
    // starts still takes effect.
    val cancellation = openingRequests.computeIfAbsent(openingId) {InferenceCancellation()}
    val fileMap = files.toHashMap().mapValues {it.value as String}
    try {
      opening.execute {
        val resources = ModelResources(context, fileMap)
        try {
          if (!Process.is64Bit()) throw OfflineInferenceError.runtimeUnavailable
          cancellation.check()
          val instance = ModelFactory.open(adapter, resources, cancellation)
          cancellation.check()
          // Registered under the sessions lock so that invalidate() cannot miss a new session.
          synchronized(sessions) {
            // invalidate sets this flag under the same lock, so a model that finishes loading
            // after teardown is rejected and its resources closed rather than registered where
            // nothing would close it.
            if (invalidated) throw OfflineInferenceError.cancelled
            val identifier = UUID.randomUUID().toString()
            sessions[identifier] = Session(instance, resources, cancellation)
            promise.resolve(identifier)
          }
        } catch (error: Throwable) {
          // Resources are closed on every failure, including a cancellation noticed after the
          // model opened.
          resources.close()
          reject(promise, error)
        } finally {openingRequests.remove(openingId)}
      }
    } catch (error: Throwable) {
      openingRequests.remove(openingId)
      reject(promise, error)
    }
  }

  @ReactMethod
  fun run(handle: String, request: String, operation: String, payload: String, promise: Promise) {
    val session = sessions[handle] ?: return reject(promise, OfflineInferenceError.sessionUnavailable)
    // computeIfAbsent picks up a token that cancel may have created for this request before it was
    // queued.
    val cancellation = session.requests.computeIfAbsent(request) {InferenceCancellation(session.cancellation)}
    try {
      session.worker.execute {
        try {
          cancellation.check()
          val result = session.adapter.run(operation, JSONObject(payload), cancellation)
          cancellation.check()
          // A string result becomes a JSON string literal, so hi is sent as "hi"; any other result
          // is sent as its toString text.
          promise.resolve(if (result is String) JSONObject.quote(result) else result.toString())
        } catch (error: Throwable) {reject(promise, error)}
        finally {session.requests.remove(request)}
      }
    } catch (error: Throwable) {
      session.requests.remove(request)
      reject(promise, error)
    }
  }

  @ReactMethod
  fun cancel(handle: String, request: String) {
    // Pre-creating the token lets a cancel that arrives before open registers its id still reach
    // that open.
    if (handle.startsWith("opening:")) openingRequests.computeIfAbsent(handle) { InferenceCancellation() }.cancel()
    else {
      val session = sessions[handle] ?: return
      if (request.isEmpty()) session.cancellation.cancel()
      else session.requests.computeIfAbsent(request) {
        InferenceCancellation(session.cancellation)
      }.cancel()
    }
  }

  @ReactMethod
  fun close(handle: String, promise: Promise) {
    // Removed under the lock so invalidate cannot also close this session.
    val session = synchronized(sessions) {sessions.remove(handle)}
    if (session == null) {promise.resolve(null); return}
    session.cancellation.cancel()
    // Queued behind pending runs; shutdown still lets queued tasks finish, so the promise resolves
    // only after the resources are released.
    session.worker.execute {
      session.resources.close()
      promise.resolve(null)
    }
    session.worker.shutdown()
  }

  @ReactMethod fun bundledModelsPath(promise: Promise) {
    try {opening.execute {
      try {
        val directory = File(context.noBackupFilesDir, "bundled-linguistic-models-litert")
        // The lock stops the pool's two threads from copying the same files at once.
        synchronized(this) {copyAssets("linguistic-models-litert", directory)}
        promise.resolve(directory.absolutePath)
      } catch (error: Throwable) {reject(promise, error)}
    }} catch (error: Throwable) {reject(promise, error)}
  }

  @Throws(PackageManager.NameNotFoundException::class, IOException::class)
  private fun copyAssets(source: String, destination: File) {
    val children = context.assets.list(source) ?: emptyArray()
    if (children.isNotEmpty()) {
      destination.mkdirs()
      children.forEach {copyAssets("$source/$it", File(destination, it))}
    } else {
      // The install's last update time acts as the version, so files are copied again after each
      // app update.
      val version = context.packageManager.getPackageInfo(
        context.packageName,
        0
      ).lastUpdateTime.toString()
      val marker = File("${destination.path}.version")
      if (!destination.isFile || !marker.isFile || marker.readText() != version) {
        destination.parentFile?.mkdirs()
        // Writing to a .partial file and renaming it means the marker is only written once a
        // complete file is in place.
        val partial = File("${destination.path}.partial")
        context.assets.open(source).use { input -> FileOutputStream(partial).use { input.copyTo(it) } }
        if (!partial.renameTo(destination)) throw OfflineInferenceError.modelsRequired
        marker.writeText(version)
      }
    }
  }

  override fun invalidate() {
    synchronized(sessions) {
      invalidated = true
      openingRequests.values.forEach {it.cancel()}
      sessions.values.forEach {
        it.cancellation.cancel()
        it.worker.execute {it.resources.close()}
        it.worker.shutdown()
      }
      sessions.clear()
    }
    // Later open and bundledModelsPath calls reject through their execute catch.
    opening.shutdown()
    super.invalidate()
  }
}

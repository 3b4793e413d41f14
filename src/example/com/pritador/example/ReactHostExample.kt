/*
 * Plays the part of a React Native host inside a Robolectric test. It builds a
 * ReactApplicationContext on a live activity, registers the modules of both packages, fakes the
 * media player and microphone, then runs the script one step at a time. Calls reach @ReactMethod
 * functions through reflection and get promises that record their result under the step's name;
 * later string arguments substitute those results, and a call waits while a name it uses is still
 * pending. The main looper's clock moves only in runFor and idle, in 10 ms slices matched by real
 * sleeps. All output goes through one lock, which also guards the shared values and pending names.
 */
package com.pritador.example

import android.app.Activity
import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.pritador.AppModulesPackage
import com.pritador.LinguisticInferencePackage
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Does the React Native host's part, run under Robolectric: creates every module through the app's
 * two ReactPackages, then follows a script (-Dscript=file), one JSON object a line:
 * {"call": "Module.method", "args": [...], "as": "name"} calls a @ReactMethod as the bridge does
 * ("$name" in a later string argument stands for the value that call resolved); {"wait": ms} lets
 * the clock and background threads run; {"grant": permission}, {"microphone": "file.pcm"} (16 kHz
 * mono PCM16), {"restrictions": {...}} and {"textInput": tag} give what a device or user gives;
 * {"base64": "file", "as": "name"} names a file's bytes for later arguments, and {"screen": true}
 * prints what the window shows.
 */
@RunWith(RobolectricTestRunner::class)
class ReactHostExample {
  /**
   * Results of named calls and base64 file texts, by name. Promise callbacks write them on any
   * thread and argument building reads them, so they are always touched under printLock.
   */
  private val values = mutableMapOf<String, Any?>()
  /**
   * Names of calls whose promise hasn't settled yet; a call that mentions one waits, and its
   * promise removes the name on resolve or reject.
   */
  private val pending = mutableSetOf<String>()
  /**
   * PCM bytes queued by microphone steps and drained by the shadow recorder's reads on the capture
   * thread.
   */
  private val microphone = ConcurrentLinkedQueue<Byte>()
  /**
   * The one lock for printed lines, values and pending, so output lines don't interleave and the
   * collections have one writer at a time.
   */
  private val printLock = Any()
  /**
   * Counts only calls without an "as" name and numbers their labels: the third unnamed call of any
   * method is labelled Module.method#3.
   */
  private var calls = 0

  private fun print(line: String) = synchronized(printLock) { println(line) }

  /** Long strings are cut short, so that audio and model output stay readable. */
  private fun brief(value: Any?): Any? = when (value) {
    is String -> if (value.length > 120) "${value.take(60)}…(${value.length} characters)" else value
    is ReadableMap -> brief(value.toHashMap())
    is Map<*, *> -> JSONObject(value.mapValues { brief(it.value) })
    is List<*> -> JSONArray(value.map(::brief))
    else -> value
  }

  /**
   * Text of brief's result: maps and lists print as JSON, and a string over 120 characters keeps
   * its first 60 plus its length, so a 5,000-character base64 chunk prints 60 characters then
   * …(5000 characters).
   */
  private fun shown(value: Any?) = brief(value).toString()

  @Test
  fun run() {
    // A missing script property stops the run before anything is built.
    val script = File(System.getProperty("script") ?: error("Give the script with -Dscript=file"))
    val application = RuntimeEnvironment.getApplication()
    // setup() takes the activity through create, start and resume, so modules see a current
    // activity with a window.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val context = ReactApplicationContext(application).apply { currentActivity = activity }
    // Prints each event a module sends toward JavaScript, with the first argument as its name and
    // the second, shortened, as its payload.
    context.jsListener = { _, args -> print("event ${args[0]} ${shown(args.getOrNull(1))}") }
    // The inference package's modules are registered first, so if two modules share a name, call
    // finds that package's module.
    listOf(LinguisticInferencePackage(), AppModulesPackage()).forEach {
      context.registerModules(it.createNativeModules(context))
    }
    // The device: cues play for 200 ms after 10 ms of preparation; the microphone delivers the
    // script's PCM in real time and then stays silent without blocking the reader for long.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 10) }
    // Each read takes at most size bytes from the queue, then sleeps size/32 ms, the playing time
    // of that many bytes of 16 kHz mono PCM16 at 32 bytes per ms. A 640-byte read therefore takes
    // 20 ms even when it was only partly filled, and an empty queue returns 0 after 5 ms.
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
          var count = 0
          while (count < size) data[offset + count++] = microphone.poll() ?: break
          Thread.sleep(if (count == 0) 5L else size / 32L)
          return count
        }
      }
    }
    // Blank lines and lines starting with # are skipped. Every other line must be one JSON object,
    // and the first matching key in the order below picks the step.
    script.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
      val step = JSONObject(line)
      when {
        step.has("call") -> call(context, step)
        // A wait advances the fake clock and real time together through runFor.
        step.has("wait") -> { print("wait ${step.getLong("wait")} ms"); runFor(step.getLong("wait")) }
        step.has("grant") -> shadowOf(application).grantPermissions(step.getString("grant")).also { print("granted ${step.getString("grant")}") }
        // The lock keeps this write apart from promise callbacks writing values at the same
        // moment; the file is looked up next to the script.
        step.has("base64") -> synchronized(printLock) {
          values[step.getString("as")] = Base64.encodeToString(File(script.parentFile, step.getString("base64")).readBytes(), Base64.NO_WRAP)
        }
        // The path is relative to the script's folder, and the bytes are appended after anything
        // still queued.
        step.has("microphone") -> File(script.parentFile, step.getString("microphone")).readBytes().forEach { microphone.add(it) }
          .also { print("microphone ${step.getString("microphone")}") }
        step.has("restrictions") -> restrictions(application, step.getJSONObject("restrictions"))
        // The EditText's view id is the given tag, so screen, which looks up ids 0 to 99, lists
        // it.
        step.has("textInput") -> activity.addContentView(EditText(activity).apply { id = step.getInt("textInput") },
          ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).also { print("text input ${step.getInt("textInput")}") }
        step.has("screen") -> print(screen(activity))
        else -> error("Unknown step $line")
      }
    }
    // After the last step, 200 ms more let pending callbacks and playback run before every module
    // is invalidated.
    runFor(200)
    context.nativeModules.forEach { it.invalidate() }
  }

  /**
   * Advances the main looper's clock in 10 ms slices and sleeps as long in real time, so
   * main-thread timers and background threads keep pace; 25 ms runs slices of 10, 10 and 5. A
   * final idle() runs whatever became due, without moving the clock.
   */
  private fun runFor(milliseconds: Long) {
    var left = milliseconds
    while (left > 0) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 10)))
      Thread.sleep(minOf(left, 10))
      left -= 10
    }
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** What the user sees of the window: the navigation bar and each text input's keyboard locales. */
  private fun screen(activity: Activity): String {
    val bar = activity.window
    // The light-navigation-bar flag asks for dark icons, which is why it is printed as "dark
    // icons".
    val lightIcons = bar.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR != 0
    // Only text inputs whose tag is between 0 and 99 are found.
    val inputs = (0 until 100).mapNotNull { activity.findViewById<EditText?>(it) }
      .joinToString { "text input ${it.id}: ${it.imeHintLocales}" }
    @Suppress("DEPRECATION")
    return "screen: navigation bar #%08X, dark icons %s; %s".format(bar.navigationBarColor, lightIcons, inputs)
  }

  /**
   * Builds a Bundle from one JSON object and sets it as the application restrictions that
   * RestrictionsManager returns. Booleans and Ints keep their type; any other value, such as 1.5
   * or a nested object, is stored as its text.
   */
  private fun restrictions(application: Context, config: JSONObject) {
    val bundle = Bundle()
    config.keys().forEach { key ->
      when (val value = config.get(key)) {
        is Boolean -> bundle.putBoolean(key, value)
        is Int -> bundle.putInt(key, value)
        else -> bundle.putString(key, value.toString())
      }
    }
    shadowOf(application.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager).setApplicationRestrictions(bundle)
    print("restrictions $config")
  }

  private fun call(context: ReactApplicationContext, step: JSONObject) {
    // Splits at the first dot only, so "A.b.c" asks module A for method "b.c".
    val (moduleName, methodName) = step.getString("call").split('.', limit = 2)
    val module = context.nativeModules.firstOrNull { it.getName() == moduleName } ?: error("No module $moduleName")
    val method = module.javaClass.methods.firstOrNull { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: error("No @ReactMethod $methodName on $moduleName")
    // A named call prints under its name; otherwise the label is Module.method#n.
    val label = step.optString("as").ifEmpty { "${step.getString("call")}#${++calls}" }
    val given = step.optJSONArray("args") ?: JSONArray()
    // As JavaScript awaits a value before passing it on, a call waits for the calls it names to settle.
    while (synchronized(printLock) { pending.any { given.toString().contains("$$it") } }) runFor(10)
    // The name is added before invoking. If it were added after, a method that resolves
    // synchronously would remove nothing, and the name would stay pending and block every later
    // call that uses it.
    if (step.optString("as").isNotEmpty()) synchronized(printLock) { pending += step.getString("as") }
    // Script argument i feeds parameter i, and a Promise parameter gets a fresh promise in its
    // place; arguments the script leaves out come through opt as null.
    val arguments = method.parameterTypes.mapIndexed { index, type ->
      if (type == Promise::class.java) promise(label, step.optString("as")) else argument(type, given.opt(index))
    }
    print("call ${step.getString("call")} ${shown(given.toString())}")
    method.invoke(module, *arguments.toTypedArray())
    // Runs work the method posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Converts one script value for a parameter type. Strings first get every $name replaced by the
   * stored value's text, in insertion order; JSON numbers become Int or Double for primitive
   * parameters; objects become ReadableMaps; anything else, such as a Boolean or JSONArray, passes
   * unchanged.
   */
  private fun argument(type: Class<*>, value: Any?): Any? = when {
    value == null || value == JSONObject.NULL -> null
    value is String -> synchronized(printLock) { values.entries.fold(value) { text, (name, stored) -> text.replace("$$name", stored.toString()) } }
    type == Int::class.javaPrimitiveType -> (value as Number).toInt()
    type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
    value is JSONObject -> readableMap(value)
    else -> value
  }

  /**
   * Every number is stored as a double, so 3 becomes 3.0. Nested objects recurse, and any other
   * value, arrays included, is stored as its text after $name substitution.
   */
  private fun readableMap(json: JSONObject): WritableMap = Arguments.createMap().apply {
    json.keys().forEach { key ->
      when (val value = json.get(key)) {
        JSONObject.NULL -> putNull(key)
        is Boolean -> putBoolean(key, value)
        is Number -> putDouble(key, value.toDouble())
        is JSONObject -> putMap(key, readableMap(value))
        else -> putString(key, argument(String::class.java, value.toString()) as String)
      }
    }
  }

  /** Like React Native's promise, it settles once: later calls are ignored. */
  private fun promise(label: String, name: String) = object : Promise {
    // Checked and set under printLock, so a resolve racing a reject on another thread still
    // settles only once.
    private var settled = false

    override fun resolve(value: Any?) {
      synchronized(printLock) {
        if (settled) return
        settled = true
        // Only named calls keep their value. After a rejection the name stays unset, so a later
        // $name is passed on as written.
        if (name.isNotEmpty()) values[name] = value
        pending -= name
        println("$label resolved ${shown(value)}")
      }
    }

    override fun reject(code: String, message: String?) {
      synchronized(printLock) {
        if (settled) return
        settled = true
        pending -= name
        println("$label rejected $code: $message")
      }
    }

    // The throwable isn't printed; this overload settles just like the two-argument one.
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  }
}

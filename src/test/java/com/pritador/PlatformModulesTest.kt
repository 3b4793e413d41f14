/*
 * Checks five native modules inside a Robolectric activity: resource usage, managed configuration,
 * navigation bar colour, keyboard locale hints and store review. Each test takes its module from
 * the shared TestHost. Promise calls go through host.await, which runs the main looper until the
 * promise settles. View updates that a module posts only land after host.runFor has advanced the
 * looper.
 */
package com.pritador

import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.LocaleList
import android.view.View
import android.widget.EditText
import com.facebook.react.bridge.WritableMap
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlatformModulesTest {
  /**
   * JUnit makes a new instance for each test method, so each test has its own host, activity and
   * modules.
   */
  private val host = TestHost()

  @Test
  fun resourceUsageSnapshotReportsEachMetric() {
    val snapshot = host.await { host.module<LabResourceUsageModule>().getSnapshot(it) }.value as WritableMap
    assertEquals(Runtime.getRuntime().availableProcessors().toDouble(), snapshot.getDouble("cpuCoreCount"), 0.0)
    assertTrue(snapshot.getDouble("memoryUsedBytes") > 0)
    assertTrue(listOf("cpuTimeMs", "elapsedTimeMs").all(snapshot::hasKey))
  }

  @Test
  fun managedConfigurationArrivesAsStrings() {
    val config = host.module<ManagedAppConfigModule>()
    assertEquals(emptyMap<String, Any?>(), (host.await { config.getConfig(it) }.value as WritableMap).toHashMap())
    val manager = host.context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
    shadowOf(manager).setApplicationRestrictions(Bundle().apply { putBoolean("kiosk", true); putInt("seats", 3) })
    // Typed restrictions come back as strings: true becomes "true" and 3 becomes "3".
    assertEquals(mapOf("kiosk" to "true", "seats" to "3"), (host.await { config.getConfig(it) }.value as WritableMap).toHashMap())
  }

  @Test
  fun navigationBarColourAndIcons() {
    val bar = host.module<NavigationBarModule>()
    val window = host.activity.window
    // Infix and binds tighter than !=, so this tests whether the light-navigation-bar flag, which
    // asks for dark icons, is set.
    fun darkIcons() = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR != 0
    bar.setColor("#FF336699", false)
    assertEquals(0xFF336699.toInt(), window.navigationBarColor)
    // An unparseable colour leaves both the colour and the icon flag as they were, even though
    // true is passed.
    bar.setColor("teal-ish", true)
    assertEquals(0xFF336699.toInt() to false, window.navigationBarColor to darkIcons())
    bar.resetColor()
    assertEquals(0xFFF2F2F2.toInt() to true, window.navigationBarColor to darkIcons())
  }

  @Test
  fun localeTextInputSetsTheKeyboardLocale() {
    // The id is 42 because the host resolves a React tag as a view id.
    val input = EditText(host.activity).apply { id = 42 }
    host.activity.setContentView(input)
    val module = host.module<LocaleTextInputModule>()
    // Only language and region are expected to survive. The change lands through the main looper,
    // so runFor comes before each check.
    module.setLocale("fr-FR-x-extra", 42)
    host.runFor(10)
    assertEquals(LocaleList(Locale("fr", "FR")), input.imeHintLocales)
    // An unknown language and a tag with no view both leave the French hint in place.
    module.setLocale("xx-YY", 42)
    module.setLocale("de", 7)
    host.runFor(10)
    assertEquals(LocaleList(Locale("fr", "FR")), input.imeHintLocales)
    module.setLocale("de", 42)
    host.runFor(10)
    assertEquals(LocaleList(Locale("de")), input.imeHintLocales)
  }

  @Test
  fun appReviewSettlesAndOpensTheStore() {
    val review = host.module<AppReviewModule>()
    assertTrue(host.await { review.requestInAppReview(it) }.value is Boolean)
    host.context.currentActivity = null
    assertEquals(false, host.await { review.requestInAppReview(it) }.value)
    val application = shadowOf(RuntimeEnvironment.getApplication())
    assertEquals(true, host.await { review.openStoreListing(it) }.value)
    // nextStartedActivity also removes the intent from Robolectric's queue, so the later check
    // sees only the web intent.
    assertEquals("market://details?id=com.pritador&showAllReviews=true", application.nextStartedActivity.dataString)
    // With nothing for either it resolves false; without a store app, the web page opens.
    application.checkActivities(true)
    assertEquals(false, host.await { review.openStoreListing(it) }.value)
    val web = Uri.parse("https://play.google.com/store/apps/details?id=com.pritador")
    // Registering a browser for the web URL lets the fallback resolve while the market URI still
    // has no handler.
    shadowOf(host.context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, web),
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
    assertEquals(true, host.await { review.openStoreListing(it) }.value)
    assertEquals(web, application.nextStartedActivity.data)
  }
}

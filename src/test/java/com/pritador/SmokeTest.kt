package com.pritador

import androidx.core.content.ContextCompat
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
  @Test fun resources() {
    val app = RuntimeEnvironment.getApplication()
    assertEquals(0xFFF2F2F2.toInt(), ContextCompat.getColor(app, R.color.navigationBarColor))
    println(app.assets.list("linguistic-models-litert")!!.toList())
    println(app.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime)
    app.resources.openRawResourceFd(R.raw.lt_start_recordingy).use { println(it.length) }
    System.loadLibrary("linguistic_jni")
  }
}

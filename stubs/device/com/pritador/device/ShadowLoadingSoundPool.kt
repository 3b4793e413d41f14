// Device stand-in (Robolectric shadow, registered in robolectric.properties): a SoundPool that
// reports a loaded sound as complete on the main looper, as the device does once it has decoded it.
package com.pritador.device

import android.content.Context
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool

@Implements(SoundPool::class)
class ShadowLoadingSoundPool : ShadowSoundPool() {
  @Implementation
  override fun load(context: Context, resId: Int, priority: Int): Int {
    val soundId = super.load(context, resId, priority)
    // Always reports success, whereas a device reports a failed decode with a non-zero status.
    Handler(Looper.getMainLooper()).post { notifyResourceLoaded(resId, true) }
    return soundId
  }
}

package com.pritador.linguistic

/**
 * The native library loads on first use of this object, before resample can run.
 */
internal object NativeAudioMath {
    init {
        System.loadLibrary("linguistic_jni")
    }

    external fun resample(samples: FloatArray, sourceRate: Int, targetRate: Int): FloatArray
}

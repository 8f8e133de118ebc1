package com.melnevan

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost
import com.melnevan.audio.AudioRecorderPackage
import com.melnevan.cursor.CursorOverlayPackage

/**
 * Native modules must be in the list before reactHost is first read, because the lazy block builds
 * the host only once.
 */
class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    // Add the custom native packages manually alongside autolinked ones. AudioRecorderPackage
    // provides a native recorder that writes a 16 kHz mono PCM WAV from the device mic
    // (`NativeModules.RNAudioRecorder` on the JS side).
    val packages = PackageList(this).packages
    // PackageList holds only autolinked packages, so packages with no autolink entry are appended
    // here.
    packages.add(CursorOverlayPackage())
    packages.add(AudioRecorderPackage())
    DefaultReactHost.getDefaultReactHost(
      context = applicationContext,
      packageList = packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Runs after super.onCreate so the Application is fully set up before React Native loads.
    loadReactNative(this)
  }
}

// Stand-in for React Native's com.facebook.react API (react-android), whose runtime needs Android
// native libraries that can't load on this JVM. Only the members this project calls are here.
package com.facebook.react

import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ViewManager

/** Autolinking's package list; no autolinked native package is known, so it starts empty. */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}

/** Implemented by the Application so that the host can be found from any context. */
interface ReactApplication {
  val reactHost: ReactHost
}

/** Owns the one React instance: [start] creates its context and every package's modules. */
interface ReactHost {
  val currentReactContext: ReactContext?

  fun start()
}

/** Hands native modules and view managers to the host. */
interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

/**
 * Loads React Native before any host starts. The real one loads native libraries; here it only
 * records that the load happened, so a host started without it fails as it would on a device.
 */
object ReactNativeApplicationEntryPoint {
  @Volatile
  var loaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loaded = true
  }
}

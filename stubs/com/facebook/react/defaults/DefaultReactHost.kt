// Stand-in for React Native's DefaultReactHost (react-android), whose runtime can't load on this
// JVM: it starts the one React instance with the given packages' native modules.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

object DefaultReactHost {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    object : ReactHost {
      override var currentReactContext: ReactContext? = null

      /** Creates the context and the modules once; a second start keeps the running instance. */
      override fun start() {
        // Starts synchronously here; React Native's ReactHost.start returns a task and finishes
        // later.
        check(ReactNativeApplicationEntryPoint.loaded) { "loadReactNative must run before start" }
        if (currentReactContext != null) return
        val reactContext = ReactApplicationContext(context)
        val modules = packageList.flatMap { it.createNativeModules(reactContext) }
        reactContext.startInstance(modules.associateBy { it.getName() })
        currentReactContext = reactContext
      }
    }
}

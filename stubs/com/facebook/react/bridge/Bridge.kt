// Stand-in for React Native's bridge API (react-android), whose runtime can't load on this JVM.
// The JS side is [ReactContext.jsEvents]: what native code sends to JS arrives there.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

/** A module that JS finds as `NativeModules[getName()]`. */
interface NativeModule {
  fun getName(): String
}

/** Marks the module methods that JS may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** Settles the JS promise that a module method returns. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

/** A JS object under construction; JS receives it as a plain map. */
class WritableMap : HashMap<String, Any?>() {
  fun putString(key: String, value: String?) {
    put(key, value)
  }
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableMap()
}

/** The React instance's context: its native modules and its JS side. */
open class ReactContext(base: Context) : ContextWrapper(base) {
  private var nativeModules: Map<String, NativeModule>? = null

  /** Event name and payload of each event that reached JS, in order. */
  val jsEvents: MutableList<Pair<String, Any?>> = mutableListOf()

  private val deviceEventEmitter = object : RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      jsEvents.add(eventName to data)
    }
  }

  /** Called by the host once the instance's modules exist. */
  internal fun startInstance(modules: Map<String, NativeModule>) {
    nativeModules = modules
  }

  /**
   * Here the instance counts as active from startInstance on and never stops, while React Native's
   * check follows a live instance that can be torn down.
   */
  fun hasActiveReactInstance(): Boolean = nativeModules != null

  /** The module that JS finds as `NativeModules[name]`, or null. */
  fun getNativeModule(name: String): NativeModule? = nativeModules?.get(name)

  /** Only the device event emitter crosses to JS here. */
  @Suppress("UNCHECKED_CAST")
  fun <T> getJSModule(jsInterface: Class<T>): T? =
    if (jsInterface == RCTDeviceEventEmitter::class.java) deviceEventEmitter as T else null
}

class ReactApplicationContext(base: Context) : ReactContext(base)

abstract class ReactContextBaseJavaModule(
  protected val reactApplicationContext: ReactApplicationContext,
) : NativeModule

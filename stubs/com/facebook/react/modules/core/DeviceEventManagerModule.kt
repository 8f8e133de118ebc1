// Stand-in for React Native's DeviceEventManagerModule (react-android), whose runtime can't load
// on this JVM.
package com.facebook.react.modules.core

/**
 * Empty here; React Native's is a native module.
 */
class DeviceEventManagerModule {
  /** JS's DeviceEventEmitter: [emit] sends an event that JS listeners receive. */
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}

// Stand-in for React Native's device event module (the JS host can't run here). Called members only.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

object DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}

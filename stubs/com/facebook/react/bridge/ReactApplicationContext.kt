// Stand-in for React Native's bridge host (the JS host can't run here): the module base class,
// promises, and a context whose JS modules queue each call for the JS side. Called members only.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentLinkedQueue

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, throwable: Throwable?)
}

interface JavaScriptModule

interface NativeModule {
  fun getName(): String
  fun onCatalystInstanceDestroy()
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule {
  override fun onCatalystInstanceDestroy() {}
}

/** A call a module made on a JS module, waiting for the JS side. */
data class JSCall(val module: String, val method: String, val args: List<Any?>)

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  /** What the JS side has still to receive, oldest first. */
  val pendingJSCalls = ConcurrentLinkedQueue<JSCall>()

  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(
      Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
        pendingJSCalls.add(JSCall(jsInterface.simpleName, method.name, args?.toList() ?: emptyList()))
        null
      },
    )
}

// Stand-in for the widget library's provider, which hands widget events to JS (the JS host can't
// run here): it logs each widget id that the launcher updates under the provider's class name.
package com.reactnativeandroidwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.util.Log

open class RNWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    for (id in appWidgetIds) Log.i("RNWidgetProvider", "update ${javaClass.simpleName} $id")
  }
}

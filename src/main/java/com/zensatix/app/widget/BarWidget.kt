/*
 * Declares a widget provider that inherits everything from RNWidgetProvider and adds nothing.
 */
package com.zensatix.app.widget

import com.reactnativeandroidwidget.RNWidgetProvider

class BarWidget : RNWidgetProvider()

/*
 * Sends one launcher update for ids 41 and 42 and expects each of seven widget providers to log
 * both ids through the stubbed RNWidgetProvider.
 */
package com.zensatix.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  @Test
  fun launcherUpdateReachesEveryProvider() {
    Host().updateWidgets(intArrayOf(41, 42))
    val lines = ShadowLog.getLogsForTag("RNWidgetProvider").map { it.msg }
    for (name in listOf("Bar", "Friends", "Glass", "Mini", "NowPlaying", "QuickActions", "Vinyl")) {
      assertTrue(lines.toString(), "update ${name}Widget 41" in lines && "update ${name}Widget 42" in lines)
    }
  }
}

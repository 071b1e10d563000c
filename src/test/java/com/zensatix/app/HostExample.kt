package com.zensatix.app

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The example: plays the React Native host's part over the calls file named by -Dcalls, one call
 * a line (`Module.method arg, arg` with JSON arguments), or a host line: `wait <ms>`,
 * `widget <id>…`, `destroy`. `{dir}` stands for the calls file's folder. Not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    ShadowLog.stream = System.out
    val calls = File(System.getProperty("calls")).absoluteFile
    val host = Host()
    for (raw in calls.readLines()) {
      val line = raw.trim().replace("{dir}", calls.parent)
      if (line.isEmpty() || line.startsWith("#")) continue
      val words = line.split(Regex("\\s+"), limit = 2)
      println("> $line")
      when (words[0]) {
        "wait" -> {
          repeat(words[1].toInt() / 10) {
            host.step()
            printEvents(host)
          }
          println("  speaker RMS: %.4f".format(host.takeRms()))
        }
        "widget" -> host.updateWidgets(words[1].split(" ").map { it.toInt() }.toIntArray())
        "destroy" -> {
          host.modules.values.forEach { it.onCatalystInstanceDestroy() }
          host.run(100)
        }
        else -> {
          val (module, method) = words[0].split(".")
          val args = JSONArray("[${words.getOrElse(1) { "" }}]")
          val settled = host.call(module, method, *Array(args.length()) { bridgeValue(args.get(it)) })
          println(settled.rejection?.let { "  rejected $it" } ?: "  -> ${settled.value}")
        }
      }
      printEvents(host)
    }
  }

  private fun printEvents(host: Host) =
    host.events().forEach { println("  event ${it.args.joinToString(" ")}") }

  private fun bridgeValue(json: Any?): Any? = when (json) {
    JSONObject.NULL -> null
    is JSONArray -> JavaOnlyArray(MutableList(json.length()) { bridgeValue(json.get(it)) })
    is JSONObject -> JavaOnlyMap(json.keys().asSequence().associateWithTo(LinkedHashMap()) { bridgeValue(json.get(it)) })
    else -> json
  }
}

// Stand-in for React Native's bridge values (the JS host can't run here): the maps and arrays
// that modules hand to JS, backed by plain Java collections. Called members only.
package com.facebook.react.bridge

interface ReadableMapKeySetIterator {
  fun hasNextKey(): Boolean
  fun nextKey(): String
}

/**
 * Only these getters exist here; React Native's ReadableMap also has hasKey, isNull, getMap and
 * getType.
 */
interface ReadableMap {
  fun keySetIterator(): ReadableMapKeySetIterator
  fun getString(name: String): String?
  fun getBoolean(name: String): Boolean
  fun getInt(name: String): Int
  fun getDouble(name: String): Double
  fun getArray(name: String): ReadableArray?
}

interface WritableMap : ReadableMap {
  fun putBoolean(key: String, value: Boolean)
  fun putInt(key: String, value: Int)
  fun putDouble(key: String, value: Double)
  fun putString(key: String, value: String?)
  fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
  fun size(): Int
  fun getDouble(index: Int): Double
}

interface WritableArray : ReadableArray {
  fun pushInt(value: Int)
}

/** A map over a Kotlin map; JS numbers arrive as any [Number]. */
class JavaOnlyMap(private val values: MutableMap<String, Any?> = LinkedHashMap()) : WritableMap {
  override fun keySetIterator() = object : ReadableMapKeySetIterator {
    private val keys = values.keys.iterator()
    override fun hasNextKey() = keys.hasNext()
    override fun nextKey() = keys.next()
  }
  override fun getString(name: String) = values[name] as String?
  override fun getBoolean(name: String) = values[name] as Boolean
  override fun getInt(name: String) = (values[name] as Number).toInt()
  override fun getDouble(name: String) = (values[name] as Number).toDouble()
  override fun getArray(name: String) = values[name] as ReadableArray?
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putArray(key: String, value: ReadableArray?) { values[key] = value }
  override fun toString() = values.toString()
}

class JavaOnlyArray(private val values: MutableList<Any?> = ArrayList()) : WritableArray {
  override fun size() = values.size
  override fun getDouble(index: Int) = (values[index] as Number).toDouble()
  override fun pushInt(value: Int) { values.add(value) }
  override fun toString() = values.toString()
}

object Arguments {
  /**
   * Here a map backed by a LinkedHashMap; React Native's Arguments.createMap returns a native
   * WritableNativeMap.
   */
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}

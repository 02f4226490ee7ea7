/*
 * Stand-in for the app runtime's script object (io.dcloud.uts.UTSJSONObject): ordered keys and
 * the typed reads that the modules use.
 */
package io.dcloud.uts

open class UTSJSONObject() {
    private val map = LinkedHashMap<String, Any?>()

    constructor(values: Map<String, Any?>) : this() {
        map.putAll(values)
    }

    operator fun get(key: String): Any? = map[key]

    operator fun set(key: String, value: Any?) {
        map[key] = value
    }

    /**
     * These typed reads take only a top-level key in this stub, unlike the runtime's
     * UTSJSONObject, which also follows key paths such as "a.b".
     */
    fun getString(key: String): String? = map[key] as? String

    fun getNumber(key: String): Number? = map[key] as? Number

    fun getBoolean(key: String): Boolean? = map[key] as? Boolean

    fun getJSON(key: String): UTSJSONObject? = map[key] as? UTSJSONObject

    @Suppress("UNCHECKED_CAST")
    fun getArray(key: String): UTSArray<Any?>? = map[key] as? UTSArray<Any?>

    fun hasOwnProperty(key: String): Boolean = map.containsKey(key)

    fun toMap(): Map<String, Any?> = LinkedHashMap(map)

    override fun toString(): String = JSON.stringify(this)

    override fun equals(other: Any?): Boolean = other is UTSJSONObject && other.map == map

    override fun hashCode(): Int = map.hashCode()
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject(linkedMapOf(*pairs))

/*
 * Stand-ins for the app runtime's number helpers (io.dcloud.uts): script numbers compare by value,
 * subtract across Kotlin number types and print as script does (whole numbers without ".0").
 */
package io.dcloud.uts

private fun Number.isWhole() = this is Int || this is Long || this is Short || this is Byte || toDouble() % 1.0 == 0.0

fun numberEquals(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

fun Number.numberEquals(other: Any?): Boolean = numberEquals(this, other)

operator fun Number.minus(other: Number): Number =
    if (isWhole() && other.isWhole() && this !is Double && other !is Double) toLong() - other.toLong() else toDouble() - other.toDouble()

fun Any.toString(radix: Number): String = when {
    this !is Number -> toString()
    isWhole() && !toDouble().isInfinite() -> java.lang.Long.toString(toLong(), radix.toInt())
    else -> toString()
}

fun Any?.toString_number_nullable(radix: Number = 10): String? = when (this) {
    null -> null
    else -> toString(radix)
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

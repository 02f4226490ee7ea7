/*
 * Stand-in for the app runtime's script array (io.dcloud.uts.UTSArray): a list with a length.
 */
package io.dcloud.uts

open class UTSArray<E>() : ArrayList<E>() {
    constructor(items: Collection<E>) : this() {
        addAll(items)
    }

    val length: Number get() = size
}

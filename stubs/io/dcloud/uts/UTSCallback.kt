/*
 * Stand-in for the app runtime's script callback (io.dcloud.uts.UTSCallback): fnJS caches the
 * Kotlin adapter that a module builds for it, and invoke delivers the values to the script side,
 * which the host gives as deliver.
 */
package io.dcloud.uts

open class UTSCallback(private val deliver: (Array<out Any?>) -> Unit = {}) {
    var fnJS: Any? = null

    open fun invoke(vararg args: Any?) {
        deliver(args)
    }
}

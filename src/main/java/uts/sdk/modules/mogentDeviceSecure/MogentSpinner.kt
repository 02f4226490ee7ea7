/*
 * Binds a RunSpinner to the element at construction; dispose only clears the local flag.
 */
package uts.sdk.modules.mogentDeviceSecure

import io.dcloud.uniappxv.runtime.UniNativeViewElement

open class MogentSpinner(element: UniNativeViewElement) {
    private var bound = false

    init {
        RunSpinner.bind(element)
        bound = true
    }

    open fun dispose() {
        bound = false
    }
}

/*
 * Holds a CodeBlockView bound to a native element and forwards code and table rendering to it.
 * After dispose drops the view, later update calls do nothing.
 */
package uts.sdk.modules.mogentDeviceSecure

import io.dcloud.uniappxv.runtime.UniNativeViewElement

open class MogentCodeBlock(element: UniNativeViewElement) {
    private var view: CodeBlockView? = CodeBlockView.bind(element)

    open fun update(key: String, code: String, ranges: String) {
        view?.render(key, code, ranges)
    }

    open fun updateTable(key: String, text: String, grid: String) {
        view?.renderTable(key, text, grid)
    }

    open fun dispose() {
        view = null
    }
}

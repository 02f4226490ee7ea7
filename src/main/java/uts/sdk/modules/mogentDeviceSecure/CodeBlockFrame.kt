/*
 * Holds one changed frame that CodeBlockCore.apply hands to the view.
 */
package uts.sdk.modules.mogentDeviceSecure

data class CodeBlockFrame(
	val code: String,
	val spans: List<CodeSpan>,
	val resetScroll: Boolean
)

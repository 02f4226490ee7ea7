/*
 * One coloured character range, end exclusive, with palette id 1..6 after parse.
 */
package uts.sdk.modules.mogentDeviceSecure

data class CodeSpan(
	val start: Int,
	val end: Int,
	val colour: Int
)

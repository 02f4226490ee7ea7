/*
 * Stand-in for the app runtime's script error (io.dcloud.uts.UTSError).
 */
package io.dcloud.uts

open class UTSError(message: String) : Exception(message)

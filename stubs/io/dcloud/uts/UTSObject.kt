/*
 * Stand-ins for the app runtime's typed script object base (io.dcloud.uts.UTSObject) and its
 * JsonNotNull field marker.
 */
package io.dcloud.uts

open class UTSObject

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

/*
 * Holds one draft text block as a UTSObject, pairing its layout fields and InlineRun list with
 * plain text and HTML forms, every property JsonNotNull.
 */
package uts.sdk.modules.mogentDeviceSecure

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class TextDraft(@JsonNotNull open var kind: String, @JsonNotNull open var level: Number, @JsonNotNull open var indent: Number, @JsonNotNull open var marker: String, @JsonNotNull open var quoteDepth: Number, @JsonNotNull open var runs: UTSArray<InlineRun>, @JsonNotNull open var text: String, @JsonNotNull open var html: String) : UTSObject()

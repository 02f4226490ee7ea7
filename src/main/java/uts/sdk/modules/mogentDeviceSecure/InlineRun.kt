/*
 * Holds one span of text with a numeric style and a link, all required non-null in JSON.
 */
package uts.sdk.modules.mogentDeviceSecure

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class InlineRun(
  @JsonNotNull
  public open var text: String,

  @JsonNotNull
  public open var style: Number,

  @JsonNotNull
  public open var href: String
) : UTSObject()

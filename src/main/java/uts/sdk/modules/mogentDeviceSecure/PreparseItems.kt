/*
 * Pre-parses synced items for the preparse worker: each item's markdown text becomes HTML through
 * the markdown plug-in, keyed by the item's id.
 */
package uts.sdk.modules.mogentDeviceSecure

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import uts.sdk.modules.uniCmark.md2html

/**
 * One {itemId, html} per item that has an itemId and a non-empty text, in input order; other
 * items are passed over. An element that is no object fails with a cast exception.
 */
fun preparseItems(items: UTSArray<UTSJSONObject>): UTSArray<UTSJSONObject> {
  val results = UTSArray<UTSJSONObject>()
  for (item in items) {
    val itemId = item.getString("itemId")
    val text = item.getString("text")
    if (itemId == null || text.isNullOrEmpty()) continue
    results.add(_uO("itemId" to itemId, "html" to md2html(text)))
  }
  return results
}

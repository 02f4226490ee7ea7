/*
 * Drives bridge ids 7-9 through the example host: the worker's entry and ready, a parse batch
 * rendered by preparseItems (items without text passed over), a failing batch, a message without
 * action, replacing a running worker, and posting after stop.
 */
package uts.sdk.modules.mogentDeviceSecure

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.example.Host
import uts.sdk.modules.example.Recorder

@RunWith(RobolectricTestRunner::class)
class PreparseWorkerTest {
  @Before
  fun setUp() {
    Host.boot()
  }

  @After
  fun tearDown() {
    Host.call(Host.MODULE, 9)
  }

  private fun msg(call: List<Any?>) = call[0] as UTSJSONObject

  /** Each message as its stage (timing dropped), or its phase when it has none. */
  private fun stages(calls: List<List<Any?>>) =
    calls.map { msg(it).getString("stage")?.replace(Regex("^parsed-\\d+$"), "parsed") ?: msg(it).getString("phase") }

  private fun post(message: UTSJSONObject) = Host.call(Host.MODULE, 8, message)

  @Test
  fun workerParsesBatchesUntilStopped() {
    val out = Recorder("out")
    val err = Recorder("err")
    Host.call(Host.MODULE, 7, out, err)
    assertEquals(listOf("entry", "ready"), stages(out.await(2)))

    val items = listOf(
      mapOf("itemId" to "a", "text" to "# Title\n\n- one\n- two\n\n~~gone~~"),
      mapOf("itemId" to "b", "text" to "| h1 | h2 |\n|---|---|\n| c1 | c2 |\n\n- [x] done"),
      mapOf("itemId" to "c"))
    assertEquals(true, post(_uO("action" to "parse", "batchKey" to "k1", "itemsJson" to JSON.stringify(items))))
    var calls = out.await(7)
    assertEquals(listOf("entry", "ready", "got", "received", "items-3", "parsed", "result"), stages(calls))
    val result = msg(calls[6])
    assertEquals("k1", result.getString("batchKey"))
    val parsed = JSON.parse<UTSArray<UTSJSONObject>>(result.getString("resultsJson")!!)!!
    assertEquals(listOf("a", "b"), parsed.map { it.getString("itemId") })
    val a = parsed[0].getString("html")!!
    val b = parsed[1].getString("html")!!
    for (part in listOf("<h1>Title</h1>", "<ul>", "<li>one</li>", "<del>gone</del>")) assertTrue(a, a.contains(part))
    for (part in listOf("<table>", "<th>h1</th>", "<td>c2</td>", "type=\"checkbox\"", "checked")) assertTrue(b, b.contains(part))

    // An element that is no object fails the batch with an error instead of resultsJson.
    post(_uO("action" to "parse", "batchKey" to "k2", "itemsJson" to "[1]"))
    calls = out.await(11)
    assertEquals(listOf("got", "received", "items-1", "result"), stages(calls.subList(7, 11)))
    assertEquals(mapOf("phase" to "result", "batchKey" to "k2", "error" to "preparse_worker_failed"), msg(calls[10]).toMap())

    post(_uO("batchKey" to "k3"))
    assertEquals(listOf("got", "no-action"), stages(out.await(13).subList(11, 13)))

    Host.call(Host.MODULE, 9)
    assertEquals(false, post(_uO("action" to "parse")))
    assertEquals(0, err.calls.size)
  }

  @Test
  fun secondStartReplacesFirst() {
    val first = Recorder("first")
    val second = Recorder("second")
    Host.call(Host.MODULE, 7, first, Recorder("err1"))
    first.await(2)
    Host.call(Host.MODULE, 7, second, Recorder("err2"))
    second.await(2)
    post(_uO("batchKey" to "k"))
    assertEquals(listOf("entry", "ready", "got", "no-action"), stages(second.await(4)))
    assertEquals(2, first.calls.size)
  }
}

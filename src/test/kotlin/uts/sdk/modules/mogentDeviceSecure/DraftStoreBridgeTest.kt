/*
 * Drives bridge ids 4-6 through the example host: the draft jobs (register, save/read/conflict,
 * paging, submission, legacy claim), the lock and migration ops, DraftSqlApi's field and dispatch
 * rules with the entry's code mapping, sync store round trips, and attachment previews.
 */
package uts.sdk.modules.mogentDeviceSecure

import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.example.Host
import uts.sdk.modules.example.Recorder

@RunWith(RobolectricTestRunner::class)
class DraftStoreBridgeTest {
  @Before
  fun setUp() {
    Host.boot()
  }

  /** Calls bridge id with the request text; returns (result, code) as the callback got them. */
  private fun call(id: Int, request: String): Pair<String, String> {
    val cb = Recorder("cb$id")
    Host.call(Host.MODULE, id, request, cb)
    val args = cb.await(1)[0]
    return args[0] as String to args[1] as String
  }

  /**
   * JSONObject turns nested maps and lists in the pairs into JSON objects and arrays.
   */
  private fun req(vararg pairs: Pair<String, Any?>) = JSONObject(mapOf(*pairs)).toString()

  /**
   * Requires an empty code and a result whose ok field is true, then returns the parsed result.
   */
  private fun ok(id: Int, vararg pairs: Pair<String, Any?>): JSONObject {
    val (result, code) = call(id, req(*pairs))
    assertEquals("", code)
    return JSONObject(result).also { assertTrue(result, it.getBoolean("ok")) }
  }

  /**
   * Only for id 4: a refused request must give an empty result and a non-empty code, which is
   * returned.
   */
  private fun code(vararg pairs: Pair<String, Any?>): String = call(4, req(*pairs)).let { (result, code) ->
    assertEquals("", result)
    code
  }

  /**
   * Each test uses its own hostId, so scopes created in one test never match another's.
   */
  private fun scope(host: String) = mapOf("hostId" to host, "storeId" to "store-1", "origin" to "https://127.0.0.1:7443")

  /**
   * The target is built from the source, for example "a" gives target "conv-a" with sourceId "a".
   */
  private fun chat(source: String, kind: String = "chat") =
    mapOf("kind" to kind, "provider" to "codex", "nativeHost" to "local", "target" to "conv-$source", "sourceId" to source)

  @Test
  fun draftJobsThroughBridge() {
    val s = scope("host-jobs")
    assertTrue(Regex("[0-9a-f]{64}").matches(ok(4, "op" to "register", "scope" to s).getString("scopeId")))
    val a = chat("a")
    // A save on a new target expects generation 0 and creates generation 1.
    assertEquals(1, ok(4, "op" to "save", "scope" to s, "target" to a, "expected" to 0, "body" to "hello", "now" to 1000).getInt("generation"))
    ok(4, "op" to "read", "scope" to s, "target" to a).getJSONObject("draft").let {
      assertEquals(1, it.getInt("generation")); assertEquals("hello", it.getString("body")); assertEquals(0, it.getInt("deleted"))
    }
    // Expecting 0 again after generation 1 exists is a conflict, and the body stays "hello".
    assertEquals("draft_generation_conflict", code("op" to "save", "scope" to s, "target" to a, "expected" to 0, "body" to "x", "now" to 1001))

    // Paging: b is newer, so it leads; a cursor at b's (updated, id) yields only a.
    ok(4, "op" to "save", "scope" to s, "target" to chat("b"), "expected" to 0, "body" to "bee", "now" to 2000)
    val page = ok(4, "op" to "list", "scope" to s).getJSONArray("items")
    assertEquals(2, page.length())
    val first = page.getJSONObject(0)
    // The list returns the target as a JSON array in the order kind, provider, nativeHost, target,
    // sourceId.
    assertEquals(JSONArray(listOf("chat", "codex", "local", "conv-b", "b")).toString(), first.getString("target"))
    // Passing the first row's updated and id as the cursor returns only the rows after it, which
    // here is a alone.
    val next = ok(4, "op" to "list", "scope" to s, "after" to mapOf("updated" to first.getLong("updated"), "id" to first.getString("id"))).getJSONArray("items")
    assertEquals(listOf(page.getJSONObject(1).getString("id")), (0 until next.length()).map { next.getJSONObject(it).getString("id") })

    // A submission prepared at generation 1 and accepted clears the draft.
    ok(4, "op" to "prepare", "scope" to s, "target" to a, "expected" to 1, "requestId" to "req-1")
    ok(4, "op" to "resolve", "scope" to s, "requestId" to "req-1", "state" to "accepted")
    ok(4, "op" to "read", "scope" to s, "target" to a).getJSONObject("draft").let {
      assertEquals(2, it.getInt("generation")); assertEquals("", it.getString("body")); assertEquals(1, it.getInt("deleted"))
    }

    // A legacy key without a scope is recorded unclaimed, then claimed into a draft.
    val key = "mogent:v2:draft:legacy-1"
    // The fingerprint is DraftSqlCore.hash of the body, so a body is only accepted when it hashes
    // to this value.
    val print = DraftSqlCore.hash("old text")
    // Without a scope, migrate only records the key as unclaimed. It then shows up in "unclaimed",
    // and a claim with scope and target copies the body into a draft.
    assertEquals("unclaimed", ok(4, "op" to "migrate", "key" to key, "fingerprint" to print, "body" to "old text", "now" to 3000).getString("state"))
    val open = ok(4, "op" to "unclaimed").getJSONArray("items")
    assertTrue((0 until open.length()).any { open.getJSONObject(it).getString("legacy_key") == key })
    val c = chat("c")
    assertEquals("copied", ok(4, "op" to "claim", "key" to key, "fingerprint" to print, "scope" to s, "target" to c, "body" to "old text", "now" to 3001).getString("state"))
    assertEquals("old text", ok(4, "op" to "read", "scope" to s, "target" to c).getJSONObject("draft").getString("body"))
  }

  @Test
  fun lockAndMigrationOpsDispatch() {
    val s = scope("host-lock")
    val t = chat("t")
    ok(4, "op" to "register", "scope" to s)
    ok(4, "op" to "lock", "scope" to s)
    // Locking a registered scope sets locked to 1 and lock_generation to 1.
    ok(4, "op" to "metadata", "scope" to s).let { assertEquals(1, it.getInt("locked")); assertEquals(1, it.getInt("lock_generation")) }
    assertEquals("draft_scope_locked", code("op" to "save", "scope" to s, "target" to t, "expected" to 0, "body" to "x", "now" to 1))
    // An authorizeTarget that expects lock generation 0 after the lock is refused as changed.
    // Expecting 1 passes, and a bound save then works on the locked scope.
    assertEquals("draft_scope_changed", code("op" to "authorizeTarget", "scope" to s, "target" to t, "expectedLock" to 0))
    ok(4, "op" to "authorizeTarget", "scope" to s, "target" to t, "expectedLock" to 1)
    assertEquals(1, ok(4, "op" to "save", "scope" to s, "target" to t, "expected" to 0, "body" to "x", "now" to 1, "bound" to true).getInt("generation"))
    // Delete expects the current generation 1 and bumps it to 2.
    assertEquals(2, ok(4, "op" to "delete", "scope" to s, "target" to t, "expected" to 1, "now" to 2).getInt("generation"))

    val u = chat("u")
    // authorizeTarget also succeeds without an expectedLock.
    ok(4, "op" to "authorizeTarget", "scope" to s, "target" to u)
    val key = "mogent:trial:new-chat:lock-1"
    val print = DraftSqlCore.hash("kept")
    // A body that does not hash to the fingerprint (a stale snapshot) is not copied.
    assertEquals("legacy_snapshot_mismatch", code("op" to "migrate", "key" to key, "fingerprint" to print, "scope" to s, "target" to u, "body" to "stale", "now" to 5))
    assertEquals("copied", ok(4, "op" to "migrate", "key" to key, "fingerprint" to print, "scope" to s, "target" to u, "body" to "kept", "now" to 5).getString("state"))
    fun candidates() = ok(4, "op" to "migrationCandidates").getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("legacy_key") } }
    assertTrue(key in candidates())
    // After the copy is verified, migrationRemoved takes the key out of migrationCandidates.
    assertTrue(ok(4, "op" to "verifyMigrationCopy", "key" to key, "fingerprint" to print, "scope" to s, "target" to u).getBoolean("verified"))
    ok(4, "op" to "migrationRemoved", "key" to key, "fingerprint" to print)
    assertTrue(key !in candidates())
  }

  @Test
  fun draftFieldRulesAndCodes() {
    val s = scope("host-rules")
    val t = chat("r")
    ok(4, "op" to "register", "scope" to s)
    // An unknown op and a missing op both give draft_invalid_op.
    assertEquals("draft_invalid_op", code("op" to "drop"))
    assertEquals("draft_invalid_op", code("scope" to s))
    assertEquals("draft_invalid_scope", code("op" to "read", "target" to t))
    // The pair added to s replaces hostId with the number 7, which is refused as a wrong type.
    assertEquals("draft_invalid_hostId", code("op" to "read", "scope" to s + ("hostId" to 7), "target" to t))
    assertEquals("draft_invalid_bound", code("op" to "read", "scope" to s, "target" to t, "bound" to "yes"))
    // expected must be a non-negative whole number, so 1.5, -1 and the string "0" are each
    // refused.
    for (bad in listOf(1.5, -1, "0")) {
      assertEquals("draft_invalid_expected", code("op" to "save", "scope" to s, "target" to t, "expected" to bad, "body" to "x", "now" to 1))
    }
    // A 64-character id in uppercase is refused as an invalid id.
    assertEquals("draft_invalid_id", code("op" to "list", "after" to mapOf("updated" to 1, "id" to "A".repeat(64))))
    // A fingerprint that is not 64 hex digits is refused.
    assertEquals("draft_invalid_fingerprint", code("op" to "migrationRemoved", "key" to "k", "fingerprint" to "abc"))
    // The core's own codes pass through, draft_ and legacy_ alike.
    assertEquals("draft_scope_unknown", code("op" to "read", "scope" to scope("host-never"), "target" to t))
    assertEquals("legacy_snapshot_mismatch", code("op" to "claim", "key" to "k", "fingerprint" to "0".repeat(64), "scope" to s, "target" to t, "body" to "x", "now" to 1))
    // A message that is no code, and text that is no JSON, give the generic code.
    assertEquals("draft_failed", code("op" to "save", "scope" to s, "target" to chat("r", kind = "bogus"), "expected" to 0, "body" to "x", "now" to 1))
    // Text that does not parse as JSON gives an empty result and draft_failed.
    assertEquals("" to "draft_failed", call(4, "{"))
  }

  @Test
  fun syncStoreThroughBridge() {
    val source = "a".repeat(64)
    val conversation = "b".repeat(64)
    // A hello that declares one source with scopeRevision r1, which the conversation page below
    // refers to.
    val hello = mapOf("hostId" to "remote-1", "storeId" to "store-1", "limits" to emptyMap<String, Any>(),
      "sources" to listOf(mapOf("sourceId" to source, "provider" to "codex", "availability" to "available", "scopeRevision" to "r1", "capabilities" to emptyMap<String, Any>())))
    assertTrue(ok(5, "op" to "upsertHello", "host" to "bridge-h1", "now" to 1, "hello" to hello).getBoolean("applied"))
    val item = mapOf("conversationId" to conversation, "deleted" to false, "meta" to mapOf("pinned" to false), "provider" to "codex", "title" to "Plan",
      "recencyAt" to 5, "archived" to false, "nativePinned" to false, "status" to "idle", "messagesSeq" to 0, "capabilities" to emptyMap<String, Any>())
    // The page for that source and revision stores one conversation. It is then listed, and
    // readWindow reports it as known along with its sourceId.
    assertEquals(1, ok(5, "op" to "applyConversations", "host" to "bridge-h1", "source" to source, "scopeRevision" to "r1", "nextCursor" to "c1",
      "hasMore" to false, "items" to listOf(item)).getInt("applied"))
    ok(5, "op" to "listConversations", "hostIds" to listOf("bridge-h1")).getJSONArray("items").getJSONObject(0).let {
      assertEquals(conversation, it.getString("conversationId")); assertEquals("Plan", it.getString("title"))
    }
    ok(5, "op" to "readWindow", "host" to "bridge-h1", "conversation" to conversation, "before" to 10, "after" to 0).let {
      assertTrue(it.getBoolean("known")); assertEquals(source, it.getString("sourceId"))
    }
    // A bad field is the store's own {ok:false} answer; what the store throws becomes a code.
    val (result, code) = call(5, req("op" to "listCatalog", "host" to "bad host"))
    assertEquals("", code)
    JSONObject(result).let { assertEquals(false, it.getBoolean("ok")); assertEquals("sync_invalid_host", it.getString("code")) }
    // Unparseable text becomes the sync_failed code with an empty result.
    assertEquals("" to "sync_failed", call(5, "{"))
  }

  @Test
  fun attachmentPreviewSavedOrRefused() {
    val id = "c".repeat(64)
    // Eleven arbitrary bytes are written as an image/png preview; the saved file must hold exactly
    // these bytes.
    val png = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 1, 2, 3)
    fun preview(id: String, type: String, data: String) = call(6, req("id" to id, "mediaType" to type, "data" to data))
    val (path, code) = preview(id, "image/png", Base64.getEncoder().encodeToString(png))
    assertEquals("", code)
    assertTrue(path, path.endsWith("/$id.png"))
    assertTrue(png.contentEquals(File(path).readBytes()))
    // For image/jpeg the file ends in .jpg rather than .jpeg.
    assertTrue(preview(id, "image/jpeg", "AQ==").first.endsWith("/$id.jpg"))

    // A GIF is refused, as are an uppercase id, data that is not base64, and empty data.
    assertEquals("" to "preview_invalid_type", preview(id, "image/gif", "AQ=="))
    assertEquals("" to "preview_invalid_id", preview(id.uppercase(), "image/png", "AQ=="))
    assertEquals("" to "preview_invalid_encoding", preview(id, "image/png", "not base64!"))
    assertEquals("" to "preview_invalid_size", preview(id, "image/png", ""))
    // 2,097,153 bytes, one byte past 2 MiB, is refused as invalid size.
    assertEquals("" to "preview_invalid_size", preview(id, "image/png", Base64.getEncoder().encodeToString(ByteArray(2_097_153))))
  }
}

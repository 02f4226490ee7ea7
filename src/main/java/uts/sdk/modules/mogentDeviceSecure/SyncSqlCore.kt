/*
 * Keeps a local SQL store of synced hosts and their sources, projects, conversations, messages,
 * turns, gaps, attention items and responses, all through one SyncDatabase. Every write method
 * runs inside tx, so a batch from a host is stored whole or rolled back; read methods query
 * directly. Paged feeds for conversations and attention share a generation scheme: a pass that
 * starts with a null cursor raises the generation, each row it writes is stamped with that number,
 * and the last page deletes rows with older stamps. Message writes keep each conversation's
 * stored_bytes total in step, and evict then trims the content of the least recently opened
 * conversations once the total across all hosts passes the budget. Local echoes of sent messages
 * are message rows with a non-null local_state; they stay until the source returns the real
 * message.
 */
package uts.sdk.modules.mogentDeviceSecure

import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONException

/**
 * budgetBytes caps the sum of stored_bytes over every host's conversations; evict trims down to
 * nine tenths of it whenever a write pushes the sum past the cap.
 */
class SyncSqlCore (private val db: SyncDatabase, private val budgetBytes: Long = SyncSqlCore.DEFAULT_BUDGET) {

/**
 * Returns the first row of the result, or null when the query yields no rows. Callers use it for
 * primary-key lookups and single-row aggregates.
 */
private fun one(sql: String, args: List<Any?>): Map<String, Any?>? = db.query(sql, args).firstOrNull()

private fun num(row: Map<String, Any?>?, key: String): Long? {
	// Accepts any numeric column type. A null row, a missing key or an SQL NULL all give null; a
	// non-numeric value makes the cast throw.
	val value = row?.get(key) as Number?
	if (value != null) {
		return value.toLong()
	}
	return null
}

private fun dbl(row: Map<String, Any?>, key: String): Double? {
	// Used for REAL columns such as position and read_position. Null handling is the same as num,
	// but the row itself must not be null.
	val value = row[key] as Number?
	if (value != null) {
		return value.toDouble()
	}
	return null
}

/**
 * Wraps block in begin/commit. Because the validation helpers throw IllegalArgumentException codes
 * from inside block, a failed check rolls back every statement already run in the same batch.
 */
private fun <T> tx(block: () -> T): T {
	db.begin()
	return try {
		val result = block()
		db.commit()
		result
	} catch (error: Throwable) {
		// The rollback runs before the error is rethrown, so the caller gets the original
		// Throwable and the store holds nothing from the failed batch.
		db.rollback()
		throw error
	}
}

/**
 * Records a host's hello and reconciles its source list in one transaction. The result reports
 * whether anything was applied, which sources changed scope or were no longer reported, the stored
 * source rows, and the host's attention cursor.
 */
fun upsertHello(host: String, name: String?, now: Long, hello: SyncHello): Map<String, Any?> {
	return tx<Map<String, Any?>>(fun(): Map<String, Any?> {
		val existing = one("SELECT remote_host_id,store_id FROM hosts WHERE host_id=?", listOf<Any?>(host))
		// If the host is already known under a different store_id or remote_host_id, nothing is
		// written and the result reports storeChanged with the sources as stored. The comparison
		// uses equals on Any?, so a stored id that differs from the hello in any way, including
		// one side being null, counts as changed.
		if (existing != null && (existing["store_id"] != hello.storeId || existing["remote_host_id"] != hello.remoteHostId)) {
			return mapOf("applied" to false, "storeChanged" to true, "scopeChanged" to emptyList<String>(), "missingSources" to emptyList<String>(), "sources" to sourceRows(host), "attentionCursor" to null)
		}
		if (existing == null) {
			// A first hello inserts the host row with every hello field.
			db.exec("INSERT INTO hosts(host_id,remote_host_id,store_id,name,last_hello_at,server_time,limits_json) VALUES(?,?,?,?,?,?,?)", listOf<Any?>(host, hello.remoteHostId, hello.storeId, name, now, hello.serverTime, hello.limitsJson))
		} else {
			// COALESCE keeps the stored name when the caller passes a null name; the timing and
			// limits fields are always overwritten.
			db.exec("UPDATE hosts SET name=COALESCE(?,name),last_hello_at=?,server_time=?,limits_json=? WHERE host_id=?", listOf<Any?>(name, now, hello.serverTime, hello.limitsJson, host))
		}
		val scopeChanged = ArrayList<String>()
		// reportedSourceIds collects every source id named in the hello, so the later scan can find stored
		// sources that the host no longer reports.
		val reportedSourceIds = HashSet<String>()
		hello.sources.forEach(fun(source: SyncSource){
			reportedSourceIds.add(source.sourceId)
			val row = one("SELECT scope_revision FROM sources WHERE host_id=? AND source_id=?", listOf<Any?>(host, source.sourceId))
			// A source seen for the first time is inserted with the hello's values, and sync_state
			// takes its schema default.
			if (row == null) {
				db.exec("INSERT INTO sources(host_id,source_id,provider,name,availability,scope_revision,capabilities_json) VALUES(?,?,?,?,?,?,?)", listOf<Any?>(host, source.sourceId, source.provider, source.name, source.availability, source.scopeRevision, source.capabilitiesJson))
				// With an anonymous function, return ends only this source's iteration; the loop
				// then moves on to the next source.
				return
			}
			val oldRevision = row["scope_revision"] as String?
			if (oldRevision != null && oldRevision != source.scopeRevision) {
				db.exec("UPDATE sources SET sync_state='updating' WHERE host_id=? AND source_id=?", listOf<Any?>(host, source.sourceId))
				scopeChanged.add(source.sourceId)
				return
			}
			// Same revision, or none stored yet: refresh every descriptive field, including
			// scope_revision.
			db.exec("UPDATE sources SET provider=?,name=?,availability=?,scope_revision=?,capabilities_json=? WHERE host_id=? AND source_id=?", listOf<Any?>(source.provider, source.name, source.availability, source.scopeRevision, source.capabilitiesJson, host, source.sourceId))
		})
		val missingSources = ArrayList<String>()
		// Sources absent from the hello are marked 'updating', not deleted. ORDER BY keeps
		// missingSources in stable id order.
		db.query("SELECT source_id FROM sources WHERE host_id=? ORDER BY source_id", listOf<Any?>(host)).forEach(fun(row: Map<String, Any?>){
			val sourceId = row["source_id"] as String
			if (!reportedSourceIds.contains(sourceId)) {
				missingSources.add(sourceId)
				db.exec("UPDATE sources SET sync_state='updating' WHERE host_id=? AND source_id=?", listOf<Any?>(host, sourceId))
			}
		})
		// The attention cursor comes back so the caller can resume the attention feed where it
		// stopped.
		return mapOf("applied" to true, "storeChanged" to false, "scopeChanged" to scopeChanged, "missingSources" to missingSources, "sources" to sourceRows(host), "attentionCursor" to stateValue(host, "attention_cursor"))
	})
}

private fun sourceRows(host: String): List<Map<String, Any?>> {
	// Maps the snake_case columns to the camelCase keys used in results, in source_id order.
	return db.query("SELECT source_id,provider,name,availability,scope_revision,conv_cursor,sync_state,capabilities_json FROM sources WHERE host_id=? ORDER BY source_id", listOf<Any?>(host)).map(fun(row: Map<String, Any?>): Map<String, Any?> {
		return mapOf("sourceId" to row["source_id"], "provider" to row["provider"], "name" to row["name"], "availability" to row["availability"], "scopeRevision" to row["scope_revision"], "convCursor" to row["conv_cursor"], "syncState" to row["sync_state"], "capabilitiesJson" to row["capabilities_json"])
	})
}

/**
 * Returns null until applyAttention has stored a cursor, and again after purgeSource clears it.
 */
fun attentionCursor(host: String): String? = stateValue(host, "attention_cursor")

/**
 * Reads one per-host key from the sync_state key/value table; a missing key gives null.
 */
private fun stateValue(host: String, key: String): String? {
	return one("SELECT value FROM sync_state WHERE host_id=? AND key=?", listOf<Any?>(host, key))?.get("value") as String?
}

/**
 * Works as an upsert by deleting first. A null value leaves the key absent, so stateValue returns
 * null for it afterwards.
 */
private fun setState(host: String, key: String, value: String?) {
	db.exec("DELETE FROM sync_state WHERE host_id=? AND key=?", listOf<Any?>(host, key))
	if (value != null) {
		db.exec("INSERT INTO sync_state(host_id,key,value) VALUES(?,?,?)", listOf<Any?>(host, key, value))
	}
}

private fun requireScope(host: String, source: String, revision: String?) {
	// An unknown source always throws sync_source_unknown. A null revision only checks that the
	// source exists, which applyMessages relies on when no revision is supplied.
	val row = one("SELECT scope_revision FROM sources WHERE host_id=? AND source_id=?", listOf<Any?>(host, source)) ?: throw IllegalArgumentException("sync_source_unknown")
	if (revision != null && row["scope_revision"] != revision) {
		throw IllegalArgumentException("sync_scope_mismatch")
	}
}

/**
 * Replaces a source's whole project list in one transaction, after checking the scope revision.
 */
fun upsertProjects(host: String, source: String, revision: String, projects: List<Triple<String, String?, String>>): Map<String, Int> {
	return tx<Map<String, Int>>(fun(): Map<String, Int> {
		requireScope(host, source, revision)
		// Every project of this source is cleared first, so projects missing from the new list
		// disappear.
		db.exec("DELETE FROM projects WHERE host_id=? AND source_id=?", listOf<Any?>(host, source))
		projects.forEach(fun(item: Triple<String, String?, String>){
			val (projectId, name, kind) = item
			// project_id is unique per host, not per source. This delete also removes a row with
			// the same id held by another source, which moves that project to this source. If an
			// id appears twice in the list, its last entry wins.
			db.exec("DELETE FROM projects WHERE host_id=? AND project_id=?", listOf<Any?>(host, projectId))
			db.exec("INSERT INTO projects(host_id,project_id,source_id,name,kind) VALUES(?,?,?,?,?)", listOf<Any?>(host, projectId, source, name, kind))
		})
		// The count is the list size, so duplicate entries are counted too.
		return mapOf("projects" to projects.size)
	})
}

/**
 * Applies one page of a source's conversation listing. Items are inserted, updated or tombstoned;
 * the source's cursor and full-pass state advance; and the final page of a full pass sweeps
 * conversations that were not seen.
 */
fun applyConversations(host: String, source: String, revision: String, cursor: String?, nextCursor: String, hasMore: Boolean, items: List<SyncConversation>): Map<String, Any?> {
	return tx<Map<String, Any?>>(fun(): Map<String, Any?> {
		requireScope(host, source, revision)
		// This cannot be null here, because requireScope has just found the same source row inside
		// this transaction.
		val stateRow = one("SELECT full_gen,full_active FROM sources WHERE host_id=? AND source_id=?", listOf<Any?>(host, source))!!
		var generation = num(stateRow, "full_gen") ?: 0L
		var fullActive = (num(stateRow, "full_active") ?: 0L) != 0L
		// A null cursor starts a full pass. Example: full_gen 3 becomes 4; every page of the pass
		// stamps seen_gen 4; and when the last page arrives, rows still at seen_gen 3 or lower are
		// deleted. Later pages carry a non-null cursor and keep 4.
		if (cursor == null) {
			generation += 1
			fullActive = true
		}
		var applied = 0
		var removed = 0
		val changed = ArrayList<String>()
		items.forEach(fun(conversation: SyncConversation){
			// conversation_id is unique per host, so an id already owned by another source of the
			// same host is caught here.
			val old = one("SELECT source_id,local_seq,read_position FROM conversations WHERE host_id=? AND conversation_id=?", listOf<Any?>(host, conversation.conversationId))
			if (old != null && old["source_id"] != source) {
				// Throwing rolls back the whole page, including items already applied earlier in
				// it.
				throw IllegalArgumentException("sync_conversation_source_mismatch")
			}
			// A tombstone removes the conversation together with all its child rows. A tombstone
			// for an unknown id is ignored and not counted in removed.
			if (conversation.deleted) {
				if (old != null) {
					deleteConversation(host, conversation.conversationId)
					removed += 1
				}
				return
			}
			// keep the larger read position
			val oldRead = if (old != null) dbl(old, "read_position") else null
			// Example: stored 12.0 with incoming 9.5 or null keeps 12.0; incoming 15.0 gives 15.0.
			// With nothing stored, the incoming value is used as is, even if it is null.
			val read = if (oldRead != null && (conversation.readPosition == null || conversation.readPosition < oldRead)) oldRead else conversation.readPosition
			// The order of values must match the column order of both the INSERT and the UPDATE
			// below. The key columns are appended after it, in the order each statement expects.
			val values = listOf<Any?>(conversation.projectId, conversation.provider, conversation.title, conversation.createdAt, conversation.updatedAt, conversation.recencyAt, flag(conversation.archived), conversation.status, conversation.statusAt, flag(conversation.nativePinned), flag(conversation.pinned), conversation.alias, read, conversation.lastPosition, conversation.messagesSeq, conversation.capabilitiesJson, generation, conversation.nativeConversationId, conversation.nativeHostId)
			if (old == null) {
				db.exec("INSERT INTO conversations(project_id,provider,title,created_at,updated_at,recency_at,archived,status,status_at,native_pinned,pinned,alias,read_position,last_position,messages_seq,capabilities_json,seen_gen,native_conversation_id,native_host_id,host_id,conversation_id,source_id) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", values + listOf<Any?>(host, conversation.conversationId, source))
			} else {
				// deleted=0 brings back a row that was soft-deleted. seen_gen takes the current
				// generation, so the end-of-pass sweep skips this row.
				db.exec("UPDATE conversations SET project_id=?,provider=?,title=?,created_at=?,updated_at=?,recency_at=?,archived=?,status=?,status_at=?,native_pinned=?,pinned=?,alias=?,read_position=?,last_position=?,messages_seq=?,capabilities_json=?,seen_gen=?,native_conversation_id=?,native_host_id=?,deleted=0 WHERE host_id=? AND conversation_id=?", values + listOf<Any?>(host, conversation.conversationId))
				// Reports conversations with locally cached messages whose local_seq differs from
				// the source's messages_seq. New conversations and those with a null local_seq are
				// never listed.
				if (num(old, "local_seq") != null && num(old, "local_seq") != conversation.messagesSeq) {
					changed.add(conversation.conversationId)
				}
			}
			// applied counts inserts and updates only; deletions go into removed.
			applied += 1
		})
		// a complete pass ended: conversations not seen in this generation are gone
		if (fullActive && !hasMore) {
			// The sweep is limited to this source. It only runs on the page that ends a full pass,
			// so incremental pages never delete unseen rows.
			db.query("SELECT conversation_id FROM conversations WHERE host_id=? AND source_id=? AND seen_gen<?", listOf<Any?>(host, source, generation)).forEach(fun(row: Map<String, Any?>){
				deleteConversation(host, row["conversation_id"] as String)
				removed += 1
			})
			// Clearing fullActive here means later incremental pages cannot trigger another sweep
			// until a new null-cursor pass begins.
			fullActive = false
		}
		// The cursor and pass state are saved on every page, so the next call resumes after this
		// one. If a pass is abandoned and restarted with a null cursor, the generation is raised
		// again.
		db.exec("UPDATE sources SET conv_cursor=?,full_gen=?,full_active=? WHERE host_id=? AND source_id=?", listOf<Any?>(nextCursor, generation, flag(fullActive), host, source))
		return mapOf("applied" to applied, "removed" to removed, "changed" to changed)
	})
}

/**
 * Hard-deletes a conversation from every table keyed by it, with the conversations row last. No
 * byte adjustment is needed, because the row that holds stored_bytes goes too.
 */
private fun deleteConversation(host: String, conversation: String) {
	val keys = listOf<Any?>(host, conversation)
	// The table names are fixed literals; only host and conversation are bound as parameters.
	listOf("messages", "turns", "gaps", "attention", "attention_responses", "conversations").forEach(fun(table: String){
		db.exec("DELETE FROM " + table + " WHERE host_id=? AND conversation_id=?", keys)
	})
}

/**
 * Applies a page of messages, turns and an optional gap to one conversation. Messages are
 * upserted, matching local echoes are removed, sequence markers are updated for the 'newer' and
 * 'older' modes, and the conversation's byte total is kept in step. The result lists render jobs
 * for new or changed bodies, and what was evicted.
 */
fun applyMessages(host: String, conversation: String, revision: String?, mode: String, items: List<SyncItem>, turns: List<SyncTurn>, gap: Pair<Double?, String>?, lastSeq: Long?, hasMore: Boolean, now: Long): Map<String, Any?> {
	return tx<Map<String, Any?>>(fun(): Map<String, Any?> {
		// An unknown conversation throws. The scope check then runs against the conversation's own
		// source, and a null revision only confirms that the source exists.
		val row = one("SELECT source_id,local_seq FROM conversations WHERE host_id=? AND conversation_id=?", listOf<Any?>(host, conversation)) ?: throw IllegalArgumentException("sync_conversation_unknown")
		requireScope(host, row["source_id"] as String, revision)
		// replacedEchoes counts echo rows removed because the real message arrived.
		var replacedEchoes = 0
		var delta: Long = 0
		val jobs = ArrayList<Map<String, Any?>>()
		items.forEach(fun(item: SyncItem){
			val old = one("SELECT body_text,extra_json,body_rev,position,kind,bytes,render_version,render_blob FROM messages WHERE host_id=? AND conversation_id=? AND item_id=?", listOf<Any?>(host, conversation, item.itemId))
			// Only message and reasoning items with non-empty text are queued for rendering;
			// everything else is stored as 'plain'.
			val render = RENDERED_KINDS.contains(item.kind) && item.text.length > 0
			val renderState = if (render) "pending" else "plain"
			// stored size counts toward the byte budget
			val bytes = SyncSqlCore.utf8(item.text) + SyncSqlCore.utf8(item.extraJson)
			// the source returns our own sent message: drop the local echo of that request
			if (item.role == "user" && item.kind == "message" && item.sentRequestId != null) {
				// Looks for the echo by its fixed id ('local:' plus the request id), the same key
				// applyEchoes writes. The local_state check restricts the match to rows that are
				// still echoes.
				val swept = one("SELECT item_id,bytes FROM messages WHERE host_id=? AND conversation_id=? AND item_id=? AND local_state IS NOT NULL", listOf<Any?>(host, conversation, "local:" + item.sentRequestId))
				if (swept != null) {
					db.exec("DELETE FROM messages WHERE host_id=? AND conversation_id=? AND item_id=?", listOf<Any?>(host, conversation, swept["item_id"]))
					replacedEchoes += 1
					// The echo's bytes leave the conversation total; the real message's bytes are
					// added below.
					delta -= (num(swept, "bytes") ?: 0L)
				}
			}
			// An item not stored before is inserted with body_rev 1.
			if (old == null) {
				// A user message without a request id can still replace an echo, matched by
				// normalized text; replaceEcho removes at most one.
				if (item.role == "user" && item.kind == "message" && item.sentRequestId == null) {
					val swept = replaceEcho(host, conversation, item.text)
					replacedEchoes += swept.first
					delta -= swept.second
				}
				db.exec("INSERT INTO messages(host_id,conversation_id,item_id,turn_id,position,role,kind,status,created_at,native_type,body_text,extra_json,body_rev,render_state,bytes) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,1,?,?)", listOf<Any?>(host, conversation, item.itemId, item.turnId, item.position, item.role, item.kind, item.status, item.createdAt, item.nativeType, item.text, item.extraJson, renderState, bytes))
				delta += bytes
				if (render) {
					// New renderable items are queued with rev 1, matching the body_rev just
					// written, so setRender will accept the result.
					jobs.add(renderJob(item, 1L))
				}
			} else if (old["body_text"] == item.text && old["extra_json"] == item.extraJson && old["kind"] == item.kind) {
				// only markers changed: body, body_rev and render stay
				db.exec("UPDATE messages SET turn_id=?,position=?,role=?,status=?,created_at=?,native_type=? WHERE host_id=? AND conversation_id=? AND item_id=?", listOf<Any?>(item.turnId, item.position, item.role, item.status, item.createdAt, item.nativeType, host, conversation, item.itemId))
				// The job carries the unchanged body_rev and is flagged renderOnly, with the
				// stored render_version and render_blob. A result for it still matches body_rev in
				// setRender.
				if (render) {
					jobs.add(renderJob(item, num(old, "body_rev") ?: 1L) + mapOf<String, Any?>("renderOnly" to true, "renderVersion" to num(old, "render_version"), "renderBlob" to old["render_blob"]))
				}
			} else {
				// A changed body raises the revision (3 becomes 4), which turns any render still
				// in flight for rev 3 into a stale result that setRender ignores.
				val rev = (num(old, "body_rev") ?: 1L) + 1
				// The old render is cleared and bytes is reset to body bytes only, since the blob
				// is gone until a new render arrives.
				db.exec("UPDATE messages SET turn_id=?,position=?,role=?,kind=?,status=?,created_at=?,native_type=?,body_text=?,extra_json=?,body_rev=?,render_blob=NULL,render_version=0,render_state=?,bytes=? WHERE host_id=? AND conversation_id=? AND item_id=?", listOf<Any?>(item.turnId, item.position, item.role, item.kind, item.status, item.createdAt, item.nativeType, item.text, item.extraJson, rev, renderState, bytes, host, conversation, item.itemId))
				// The stored bytes included the old blob. Example: 500 stored (200 body plus 300
				// blob) and a new 250-byte body gives a delta of -250.
				delta += bytes - (num(old, "bytes") ?: 0L)
				if (render) {
					jobs.add(renderJob(item, rev))
				}
			}
		})
		turns.forEach(fun(turn: SyncTurn){
			// Turns are replaced whole by id: delete, then insert.
			db.exec("DELETE FROM turns WHERE host_id=? AND conversation_id=? AND turn_id=?", listOf<Any?>(host, conversation, turn.turnId))
			db.exec("INSERT INTO turns(host_id,conversation_id,turn_id,position,status,started_at,completed_at) VALUES(?,?,?,?,?,?,?)", listOf<Any?>(host, conversation, turn.turnId, turn.position, turn.status, turn.startedAt, turn.completedAt))
		})
		if (gap != null) {
			// Gaps are keyed by conversation, so a conversation holds at most one gap, and a new
			// one replaces the previous.
			db.exec("DELETE FROM gaps WHERE host_id=? AND conversation_id=?", listOf<Any?>(host, conversation))
			db.exec("INSERT INTO gaps(host_id,conversation_id,position,reason) VALUES(?,?,?,?)", listOf<Any?>(host, conversation, gap.first, gap.second))
		} else if (mode == "older" || mode == "newer") {
			// a backfill closes pending import/projection gaps
			db.exec("DELETE FROM gaps WHERE host_id=? AND conversation_id=? AND reason IN ('import_pending','projection_pending')", listOf<Any?>(host, conversation))
		}
		// This is the local_seq read at the start of the batch, before either update below.
		val localSeq = num(row, "local_seq")
		if (mode == "newer" && lastSeq != null) {
			// 'newer' pages move local_seq forward to the sequence they reached.
			db.exec("UPDATE conversations SET local_seq=? WHERE host_id=? AND conversation_id=?", listOf<Any?>(lastSeq, host, conversation))
		} else if (mode == "older") {
			// the first backfill sets the local_seq baseline
			if (localSeq == null && lastSeq != null) {
				// Later 'older' pages leave local_seq alone; only the first backfill sets it.
				db.exec("UPDATE conversations SET local_seq=? WHERE host_id=? AND conversation_id=?", listOf<Any?>(lastSeq, host, conversation))
			}
			// remote_older stores whether the source still has older pages behind this one.
			db.exec("UPDATE conversations SET remote_older=? WHERE host_id=? AND conversation_id=?", listOf<Any?>(flag(hasMore), host, conversation))
		}
		// The total is adjusted before evict runs, so eviction sees this batch. The conversation
		// being written is never evicted.
		adjustBytes(host, conversation, delta)
		val removed = evict(host, conversation)
		// now is returned unchanged, for the caller's bookkeeping.
		return mapOf("renderQueue" to jobs, "replacedEchoes" to replacedEchoes, "evicted" to removed, "now" to now)
	})
}

/**
 * rev lets setRender drop results for a body that has changed since the job was queued.
 */
private fun renderJob(item: SyncItem, rev: Long): Map<String, Any?> = mapOf("itemId" to item.itemId, "kind" to item.kind, "text" to item.text, "rev" to rev)

// replaces the oldest local echo with the same normalized text, at most one
private fun replaceEcho(host: String, conversation: String, text: String): Pair<Int, Long> {
	// Both sides go through the same normalize, so differences in CRLF, Unicode form and
	// surrounding whitespace do not block a match.
	val normalized = SyncSqlCore.normalize(text)
	// Ordering by local_at, then item_id, makes the oldest pending echo win when several share the
	// same text.
	val rows = db.query("SELECT item_id,body_text,bytes FROM messages WHERE host_id=? AND conversation_id=? AND local_state IS NOT NULL ORDER BY local_at,item_id", listOf<Any?>(host, conversation))
	val row = rows.find(fun(row: Map<String, Any?>): Boolean {
		return SyncSqlCore.normalize(row["body_text"] as String) == normalized
	}) ?: return Pair(0, 0L)
	// The result gives the caller one removed echo and its bytes, so the caller can subtract them
	// from the conversation total.
	db.exec("DELETE FROM messages WHERE host_id=? AND conversation_id=? AND item_id=?", listOf<Any?>(host, conversation, row["item_id"]))
	return Pair(1, num(row, "bytes") ?: 0L)
}

/**
 * Stores new local echoes of sent messages, or updates the state of echoes already stored, and
 * adds their bytes to the conversation total.
 */
fun applyEchoes(host: String, conversation: String, echoes: List<SyncEcho>, now: Long): Map<String, Any?> {
	return tx<Map<String, Any?>>(fun(): Map<String, Any?> {
		// An unknown conversation throws before any echo is written.
		val row = one("SELECT last_position FROM conversations WHERE host_id=? AND conversation_id=?", listOf<Any?>(host, conversation)) ?: throw IllegalArgumentException("sync_conversation_unknown")
		var stored = 0
		var delta: Long = 0
		echoes.forEach(fun(echo: SyncEcho){
			val itemId = "local:" + echo.requestId
			val existing = one("SELECT item_id FROM messages WHERE host_id=? AND conversation_id=? AND item_id=?", listOf<Any?>(host, conversation, itemId))
			// An echo that already exists only gets its local_state updated; its text, position
			// and bytes stay as they are.
			if (existing != null) {
				db.exec("UPDATE messages SET local_state=? WHERE host_id=? AND conversation_id=? AND item_id=?", listOf<Any?>(echo.state, host, conversation, itemId))
				return
			}
			// A new echo with empty text is skipped and not counted in stored.
			if (echo.text.length == 0) {
				return
			}
			// placed after everything stored: max + 1
			val maxPositionRow = one("SELECT MAX(position) AS p FROM messages WHERE host_id=? AND conversation_id=?", listOf<Any?>(host, conversation))
			// MAX over no rows still returns one row with a null value, which counts as 0.0.
			// Example: highest message position 41.0 and last_position 45.5 give 46.5; an empty
			// conversation with a null last_position gives 1.0.
			val position = maxOf(if (maxPositionRow != null) dbl(maxPositionRow, "p") ?: 0.0 else 0.0, dbl(row, "last_position") ?: 0.0) + 1
			// Echo rows are user messages with a null status and a 'plain' render state. Their
			// bytes count the text only, not the default extra_json.
			db.exec("INSERT INTO messages(host_id,conversation_id,item_id,position,role,kind,status,body_text,render_state,bytes,local_state,request_id,local_at) VALUES(?,?,?,?,'user','message',NULL,?,'plain',?,?,?,?)", listOf<Any?>(host, conversation, itemId, position, echo.text, SyncSqlCore.utf8(echo.text), echo.state, echo.requestId, now))
			delta += SyncSqlCore.utf8(echo.text)
			stored += 1
		})
		// A batch that only updates states leaves delta at 0, so no write happens.
		adjustBytes(host, conversation, delta)
		return mapOf("stored" to stored)
	})
}

/**
 * Stores render results for messages. A result that is stale, too large or failed still updates
 * the row's state, and the bytes total follows the size of the stored blob.
 */
fun setRender(host: String, conversation: String, results: List<SyncRender>): Map<String, Any?> {
	return tx<Map<String, Any?>>(fun(): Map<String, Any?> {
		var tooLarge = 0
		var applied = 0
		var delta: Long = 0
		results.forEach(fun(render: SyncRender){
			// Results for items that no longer exist are skipped without being counted.
			val row = one("SELECT body_rev,body_text,extra_json,bytes FROM messages WHERE host_id=? AND conversation_id=? AND item_id=?", listOf<Any?>(host, conversation, render.itemId)) ?: return
			// A result counts only if its rev equals the stored body_rev; the rev came from the
			// render job.
			if (num(row, "body_rev") != render.rev) {
				// the text was edited while rendering --- the render is stale
				return
			}
			// Body bytes are recomputed from the stored text, so the new total is body plus blob,
			// whatever bytes held before.
			val bodyBytes = SyncSqlCore.utf8(row["body_text"] as String) + SyncSqlCore.utf8(row["extra_json"] as String)
			var state: String
			var blob: String? = null
			var version = 0L
			// A result is too large if the renderer reports it or if the blob exceeds RENDER_LIMIT
			// in UTF-8 bytes. The blob is then not stored and the version stays 0.
			if (render.error == "render_too_large" || (render.blob != null && SyncSqlCore.utf8(render.blob) > SyncSqlCore.RENDER_LIMIT)) {
				state = "too_large"
				tooLarge += 1
			} else if (render.error == null && render.blob != null) {
				state = "ready"
				blob = render.blob
				version = render.version
			} else {
				// Any other result, such as an error or a missing blob, is marked failed with no
				// blob.
				state = "failed"
			}
			val oldBytes = (num(row, "bytes") ?: 0L)
			// Example: body 1200 bytes and blob 4000 give 5200. With 1200 stored before, the delta
			// is 4000.
			val newBytes = bodyBytes + SyncSqlCore.utf8(blob)
			db.exec("UPDATE messages SET render_blob=?,render_version=?,render_state=?,bytes=? WHERE host_id=? AND conversation_id=? AND item_id=?", listOf<Any?>(blob, version, state, newBytes, host, conversation, render.itemId))
			delta += newBytes - oldBytes
			// applied counts every row updated here, including too_large and failed ones.
			applied += 1
		})
		adjustBytes(host, conversation, delta)
		// Stored blobs can push the total over budget, so eviction runs here too, keeping this
		// conversation.
		val removed = evict(host, conversation)
		return mapOf("applied" to applied, "tooLarge" to tooLarge, "evicted" to removed)
	})
}

/**
 * Keeps the stored total up to date incrementally, without summing message rows. A zero delta
 * skips the write.
 */
private fun adjustBytes(host: String, conversation: String, delta: Long) {
	if (delta == 0L) {
		return
	}
	db.exec("UPDATE conversations SET stored_bytes=stored_bytes+? WHERE host_id=? AND conversation_id=?", listOf<Any?>(delta, host, conversation))
}

/**
 * Recomputes the total from the message rows. It is used after deletes whose bytes were not
 * tracked as a delta.
 */
private fun refreshBytes(host: String, conversation: String) {
	val row = one("SELECT COALESCE(SUM(bytes),0) AS b FROM messages WHERE host_id=? AND conversation_id=?", listOf<Any?>(host, conversation))
	db.exec("UPDATE conversations SET stored_bytes=? WHERE host_id=? AND conversation_id=?", listOf<Any?>(num(row, "b") ?: 0L, host, conversation))
}

// eviction: least recently opened content first, down to 90% of the budget
private fun evict(host: String, keep: String): Int {
	// The sum covers every host's conversations, so the budget is global.
	var used: Long = num(one("SELECT COALESCE(SUM(stored_bytes),0) AS b FROM conversations", emptyList<Any?>()), "b") ?: 0L
	if (used <= budgetBytes) {
		return 0
	}
	// Integer arithmetic: with the default budget of 268435456, the target is 241591910.
	val target = budgetBytes * 9 / 10
	var removed = 0
	// opened_at defaults to 0, so conversations never opened go first. Ties fall back to older
	// recency, then to the ids, for a stable order.
	db.query("SELECT host_id,conversation_id,stored_bytes FROM conversations WHERE stored_bytes>0 ORDER BY opened_at,recency_at,host_id,conversation_id", emptyList<Any?>()).forEach(fun(row: Map<String, Any?>){
		// return only skips the row; forEach still visits the remaining rows, but they are all
		// skipped once the target is reached.
		if (used <= target) {
			return
		}
		val hostId = row["host_id"] as String
		val conversationId = row["conversation_id"] as String
		// The conversation being written must match on both host and id to be spared.
		if (hostId == host && conversationId == keep) {
			return // the conversation being written stays
		}
		// Only synced content is dropped. The conversation row, its attention items, its responses
		// and its local echoes stay, so the conversation remains listed.
		val kept = num(one("SELECT COALESCE(SUM(bytes),0) AS b FROM messages WHERE host_id=? AND conversation_id=? AND local_state IS NOT NULL", listOf<Any?>(hostId, conversationId)), "b") ?: 0L
		listOf("messages", "turns", "gaps").forEach(fun(table: String){
			db.exec("DELETE FROM " + table + " WHERE host_id=? AND conversation_id=? AND " + (if (table == "messages") "local_state IS NULL" else "1=1"), listOf<Any?>(hostId, conversationId))
		})
		// Resetting local_seq and remote_older removes the local baseline, so readWindow reports a
		// null localSeq afterwards.
		db.exec("UPDATE conversations SET stored_bytes=?,local_seq=NULL,remote_older=NULL WHERE host_id=? AND conversation_id=?", listOf<Any?>(kept, hostId, conversationId))
		// The amount subtracted is the stored_bytes value read when the query ran, less the echoes'.
		used -= (num(row, "stored_bytes") ?: 0L) - kept
		removed += 1
	})
	return removed
}

/**
 * Applies one page of a host's attention feed, using the same generation scheme as
 * applyConversations. The generation and the full-pass flag are kept in sync_state under per-host
 * keys.
 */
fun applyAttention(host: String, cursor: String?, nextCursor: String, hasMore: Boolean, items: List<SyncAttention>): Map<String, Any?> {
	return tx<Map<String, Any?>>(fun(): Map<String, Any?> {
		val exists = one("SELECT host_id FROM hosts WHERE host_id=?", listOf<Any?>(host))
		if (exists == null) {
			// Attention is only accepted for hosts that have sent a hello.
			throw IllegalArgumentException("sync_host_unknown")
		}
		// A missing or non-numeric stored generation counts as 0.
		var generation = stateValue(host, "attention_gen")?.toLongOrNull() ?: 0L
		// Any stored value other than "1", or a missing key, means no full pass is in progress.
		var fullActive = stateValue(host, "attention_full") == "1"
		if (cursor == null) {
			generation += 1
			fullActive = true
		}
		var applied = 0
		var unknown = 0
		var removed: Int
		items.forEach(fun(attention: SyncAttention){
			val known = one("SELECT host_id FROM conversations WHERE host_id=? AND conversation_id=?", listOf<Any?>(host, attention.conversationId))
			// Items for conversations not stored locally are still saved; they are only counted in
			// unknown.
			if (known == null) {
				unknown += 1
			}
			// notified_at is local state and survives the replace
			val old = one("SELECT notified_at FROM attention WHERE host_id=? AND item_id=?", listOf<Any?>(host, attention.itemId))
			val notifiedAt = if (old != null) num(old, "notified_at") else null
			// The item is replaced whole, with seen_gen set to the current generation and the
			// preserved notified_at written back.
			db.exec("DELETE FROM attention WHERE host_id=? AND item_id=?", listOf<Any?>(host, attention.itemId))
			db.exec("INSERT INTO attention(host_id,item_id,conversation_id,kind,state,title,discovered_at,source_at,answered_at,closed_at,notified_at,answerable,seen_gen,message_item_id,question_json,permission_json) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", listOf<Any?>(host, attention.itemId, attention.conversationId, attention.kind, attention.state, attention.title, attention.discoveredAt, attention.sourceAt, attention.answeredAt, attention.closedAt, notifiedAt, flag(attention.answerable), generation, attention.messageItemId, attention.question, attention.permission))
			applied += 1
		})
		// The count is taken before the delete so the result can report how many unseen items were
		// removed.
		if (fullActive && !hasMore) {
			removed = num(one("SELECT COUNT(*) AS n FROM attention WHERE host_id=? AND seen_gen<?", listOf<Any?>(host, generation)), "n")?.toInt() ?: 0
			db.exec("DELETE FROM attention WHERE host_id=? AND seen_gen<?", listOf<Any?>(host, generation))
			fullActive = false
		} else {
			removed = 0
		}
		// The cursor, generation and pass flag are stored together, inside the same transaction as
		// the items.
		setState(host, "attention_cursor", nextCursor)
		setState(host, "attention_gen", generation.toString())
		setState(host, "attention_full", if (fullActive) "1" else "0")
		return mapOf("applied" to applied, "removed" to removed, "unknown" to unknown)
	})
}

/**
 * Removes a source with its conversations, their child rows and its projects, and resets the
 * host's attention cursor.
 */
fun purgeSource(host: String, source: String): Map<String, Any?> {
	return tx<Map<String, Any?>>(fun(): Map<String, Any?> {
		val conversations = db.query("SELECT conversation_id FROM conversations WHERE host_id=? AND source_id=?", listOf<Any?>(host, source))
		conversations.forEach(fun(row: Map<String, Any?>){
			// Each conversation goes through deleteConversation, so its messages, turns, gaps,
			// attention and responses go with it.
			deleteConversation(host, row["conversation_id"] as String)
		})
		db.exec("DELETE FROM projects WHERE host_id=? AND source_id=?", listOf<Any?>(host, source))
		db.exec("DELETE FROM sources WHERE host_id=? AND source_id=?", listOf<Any?>(host, source))
		// the attention feed restarts from the beginning
		setState(host, "attention_cursor", null)
		// The count is the number of conversation rows found before deletion.
		return mapOf("purged" to true, "conversations" to conversations.size)
	})
}

/**
 * Deletes every row keyed by this host across all tables, including sync_state, which holds the
 * attention cursor and generation, and the host row itself, which goes last.
 */
fun purgeHost(host: String): Map<String, Any?> {
	return tx<Map<String, Any?>>(fun(): Map<String, Any?> {
		listOf("messages", "turns", "gaps", "attention", "attention_responses", "conversations", "projects", "sources", "sync_state", "hosts").forEach(fun(table: String){
			db.exec("DELETE FROM " + table + " WHERE host_id=?", listOf<Any?>(host))
		})
		return mapOf("purged" to true)
	})
}

// The cross-host list, paged by the sort key of the last row.
fun listConversations(hostIds: List<String>?, sourceId: String?, projectId: String?, limit: Int, before: SyncListBefore?, includeArchived: Boolean = false, rootConversationsOnly: Boolean = false, parentConversationId: String? = null): Map<String, Any?> {
	// Soft-deleted and phone-removed conversations are always hidden. Archived ones are hidden
	// unless asked for, whether the source or the phone archived them.
	var criteria = "c.deleted=0 AND c.phone_removed=0"
	if (!includeArchived) {
		criteria += " AND c.archived=0 AND c.phone_archived=0"
	}
	val args = ArrayList<Any?>()
	if (hostIds != null) {
		// An empty host list returns no items, so no empty IN () clause is ever built.
		if (hostIds.isEmpty()) {
			return mapOf("items" to emptyList<Map<String, Any?>>(), "hasMore" to false)
		}
		// One placeholder per host id; the ids themselves go into args.
		criteria += " AND c.host_id IN (" + hostIds.joinToString(",", transform = fun(_host: String): String {
			return "?"
		}) + ")"
		args.addAll(hostIds)
	}
	if (sourceId != null) {
		criteria += " AND c.source_id=?"
		args.add(sourceId)
	}
	if (projectId != null) {
		criteria += " AND c.project_id=?"
		args.add(projectId)
	}
	// OpenCode subtasks: children of one parent, or only root conversations
	if (parentConversationId != null) {
		// Children are matched by substring search in capabilities_json. The parent id becomes
		// part of a bound parameter, not of the SQL text.
		criteria += " AND c.provider='opencode' AND instr(c.capabilities_json,?)>0"
		args.add("\"_parentConversationId\":\"" + parentConversationId + "\"")
	} else if (rootConversationsOnly) {
		// Root-only keeps every conversation of other providers, plus those of this provider whose
		// capabilities carry no parent key.
		criteria += " AND (c.provider!='opencode' OR instr(c.capabilities_json,'\"_parentConversationId\":\"')=0)"
	}
	if (before != null) {
		// keyset comparison against the sort key of the last row
		criteria += " AND (c.pinned,c.recency_at,c.host_id,c.conversation_id)<(?,?,?,?)"
		args.addAll(listOf<Any?>(flag(before.pinned), before.recencyAt, before.host, before.conversation))
	}
	// One extra row is fetched so hasMore can be set without a count query. limit is joined into
	// the SQL as an Int.
	val rows = db.query("SELECT " + LIST_COLUMNS + " FROM conversations c JOIN hosts h ON h.host_id=c.host_id LEFT JOIN sources s ON s.host_id=c.host_id AND s.source_id=c.source_id WHERE " + criteria + " ORDER BY c.pinned DESC,c.recency_at DESC,c.host_id DESC,c.conversation_id DESC LIMIT " + (limit + 1), args)
	val items = rows.take(limit).map(fun(row: Map<String, Any?>): Map<String, Any?> {
		val readPosition = dbl(row, "read_position")
		val last = dbl(row, "last_position")
		// A conversation is unread when last_position is set and read_position is null or lower.
		// Example: read 10.0 and last 12.0 give unread. A missing source row, or a null
		// sync_state, shows as 'updating'.
		return mapOf("host" to row["host_id"], "hostName" to row["host_name"], "conversationId" to row["conversation_id"], "sourceId" to row["source_id"], "projectId" to row["project_id"], "provider" to row["provider"], "title" to row["title"], "alias" to row["alias"], "pinned" to (num(row, "pinned") == 1L), "nativePinned" to (num(row, "native_pinned") == 1L), "recencyAt" to num(row, "recency_at"), "updatedAt" to num(row, "updated_at"), "status" to row["status"], "statusAt" to num(row, "status_at"), "readPosition" to readPosition, "lastPosition" to last, "unread" to (last != null && (readPosition == null || readPosition < last)), "archived" to (num(row, "archived") == 1L || num(row, "phone_archived") == 1L), "capabilitiesJson" to row["capabilities_json"], "nativeConversationId" to row["native_conversation_id"], "messagesSeq" to num(row, "messages_seq"), "syncState" to (row["sync_state"] ?: "updating"))
	})
	// hasMore is true only when the extra row came back.
	return mapOf("items" to items, "hasMore" to (rows.size > limit))
}

/**
 * The read window around an anchor (or the tail)
 */
fun readWindow(host: String, conversation: String, anchor: Double?, before: Int, after: Int): Map<String, Any?> {
	// row is null for an unknown conversation; the result then reports known false and nulls for
	// the conversation fields.
	val row = one("SELECT source_id,local_seq,messages_seq,remote_older,last_position,read_position,project_id,provider,title,alias,status,pinned,archived,phone_archived,meta_updated_at,capabilities_json FROM conversations WHERE host_id=? AND conversation_id=?", listOf<Any?>(host, conversation))
	val keys = listOf<Any?>(host, conversation)
	val behind: List<Map<String, Any?>>
	val ahead: List<Map<String, Any?>>
	if (anchor == null) {
		// With no anchor, this returns the newest before+1 messages. Echo rows are left out here
		// and appended separately below.
		behind = db.query("SELECT item_id,turn_id,position,role,kind,status,created_at,native_type,body_text,extra_json,body_rev,render_blob,render_version,render_state,local_state,request_id,local_at FROM messages WHERE host_id=? AND conversation_id=? AND local_state IS NULL ORDER BY position DESC,item_id DESC LIMIT " + (before + 1), keys)
		ahead = emptyList()
	} else {
		// Rows strictly before the anchor go to behind; rows at or after it go to ahead, so the
		// anchor row itself opens the ahead part.
		behind = db.query("SELECT item_id,turn_id,position,role,kind,status,created_at,native_type,body_text,extra_json,body_rev,render_blob,render_version,render_state,local_state,request_id,local_at FROM messages WHERE host_id=? AND conversation_id=? AND local_state IS NULL AND position<? ORDER BY position DESC,item_id DESC LIMIT " + (before + 1), keys + listOf<Any?>(anchor))
		ahead = db.query("SELECT item_id,turn_id,position,role,kind,status,created_at,native_type,body_text,extra_json,body_rev,render_blob,render_version,render_state,local_state,request_id,local_at FROM messages WHERE host_id=? AND conversation_id=? AND local_state IS NULL AND position>=? ORDER BY position,item_id LIMIT " + (after + 1), keys + listOf<Any?>(anchor))
	}
	val rows = ArrayList<Map<String, Any?>>()
	// Each query fetches one extra row to detect more. Example: before 2 and a DESC result of 9,
	// 8, 7 keep 9, 8, reverse them to 8, 9, and set hasBefore true.
	rows.addAll(behind.take(before).reversed())
	rows.addAll(ahead.take(after))
	// local sending rows are appended once the newest page is reached
	val hasAfter = ahead.size > after
	if (!hasAfter) {
		// Echoes follow the synced rows in send order, without regard to their stored position.
		rows.addAll(db.query("SELECT item_id,turn_id,position,role,kind,status,created_at,native_type,body_text,extra_json,body_rev,render_blob,render_version,render_state,local_state,request_id,local_at FROM messages WHERE host_id=? AND conversation_id=? AND local_state IS NOT NULL ORDER BY local_at,item_id", keys))
	}
	// A conversation holds at most one gap row.
	val gap = one("SELECT position,reason FROM gaps WHERE host_id=? AND conversation_id=?", keys)
	// the turns referenced by the rows, at most 200
	val turnIds = ArrayList<String>()
	rows.forEach(fun(item: Map<String, Any?>){
		val turn = item["turn_id"]
		if (turn is String) {
			turnIds.add(turn)
		}
	})
	// distinct keeps the first-seen order, and the cap of 200 bounds the number of placeholders in
	// the IN list.
	val wanted = turnIds.distinct().take(200)
	var turns: List<Map<String, Any?>> = emptyList()
	if (wanted.isNotEmpty()) {
		turns = db.query("SELECT turn_id,status,started_at,completed_at FROM turns WHERE host_id=? AND conversation_id=? AND turn_id IN (" + wanted.joinToString(",", transform = fun(_id: String): String {
				return "?"
			}) + ")", keys + wanted).map(fun(turn: Map<String, Any?>): Map<String, Any?> {
			return mapOf("turnId" to turn["turn_id"], "status" to turn["status"], "startedAt" to turn["started_at"], "completedAt" to turn["completed_at"])
		})
	}
	return mapOf("rows" to rows.map(fun(item: Map<String, Any?>): Map<String, Any?> {
		return messageRow(item)
	}), "turns" to turns, "hasBefore" to (behind.size > before), "hasAfter" to hasAfter, "remoteOlder" to (row != null && num(row, "remote_older") != 0L), "gap" to gap?.let(fun(stored: Map<String, Any?>): Map<String, Any?> {
			return mapOf("position" to dbl(stored, "position"), "reason" to stored["reason"])
		}), "localSeq" to num(row, "local_seq"), "messagesSeq" to num(row, "messages_seq"), "known" to (row != null), "readPosition" to row?.let(fun(item: Map<String, Any?>): Double? {
			return dbl(item, "read_position")
		}), "sourceId" to row?.get("source_id"), "conversation" to row?.let(fun(item: Map<String, Any?>): Map<String, Any?> {
			return mapOf("title" to item["title"], "alias" to item["alias"], "provider" to item["provider"], "projectId" to item["project_id"], "status" to item["status"], "pinned" to (num(item, "pinned") == 1L), "archived" to (num(item, "archived") == 1L), "phoneArchived" to (num(item, "phone_archived") == 1L), "metaUpdatedAt" to (num(item, "meta_updated_at") ?: 0L), "lastPosition" to dbl(item, "last_position"), "capabilitiesJson" to item["capabilities_json"])
		}))
}

// the host catalog: sources with conversation counts, and projects
fun listCatalog(host: String): Map<String, Any?> {
	// The count excludes soft-deleted and phone-removed conversations but includes archived ones.
	val sources = db.query("SELECT s.source_id,s.provider,s.name,s.availability,s.capabilities_json,s.sync_state,(SELECT COUNT(*) FROM conversations c WHERE c.host_id=s.host_id AND c.source_id=s.source_id AND c.deleted=0 AND c.phone_removed=0) AS conversations FROM sources s WHERE s.host_id=? ORDER BY s.source_id", listOf<Any?>(host)).map(fun(row: Map<String, Any?>): Map<String, Any?> {
		return mapOf("sourceId" to row["source_id"], "provider" to row["provider"], "name" to row["name"], "availability" to row["availability"], "capabilitiesJson" to row["capabilities_json"], "syncState" to row["sync_state"], "conversations" to ((row["conversations"] as? Number)?.toLong() ?: 0L))
	})
	// Projects come sorted by source, then name, then id, so each source's projects appear
	// together.
	val projects = db.query("SELECT project_id,source_id,name,kind FROM projects WHERE host_id=? ORDER BY source_id,name,project_id", listOf<Any?>(host)).map(fun(row: Map<String, Any?>): Map<String, Any?> {
		return mapOf("projectId" to row["project_id"], "sourceId" to row["source_id"], "name" to row["name"], "kind" to row["kind"])
	})
	return mapOf("sources" to sources, "projects" to projects)
}

/**
 * Removes a local echo whose send failed
 */
fun dropEcho(host: String, conversation: String, requestId: String): Map<String, Any?> {
	// Deletes an echo only if its local_state is 'failed'; echoes in any other state are kept, and
	// dropped is false.
	return tx<Map<String, Any?>>(fun(): Map<String, Any?> {
		val itemId = "local:" + requestId
		val row = one("SELECT local_state FROM messages WHERE host_id=? AND conversation_id=? AND item_id=?", listOf<Any?>(host, conversation, itemId))
		val dropped = row != null && row["local_state"] == "failed"
		if (dropped) {
			db.exec("DELETE FROM messages WHERE host_id=? AND conversation_id=? AND item_id=?", listOf<Any?>(host, conversation, itemId))
			// The total is rebuilt from the message rows, because the deleted echo's bytes were
			// not read.
			refreshBytes(host, conversation)
		}
		return mapOf("dropped" to dropped)
	})
}

/**
 * Converts a message row to the result shape shared by every readWindow row, echoes included.
 */
private fun messageRow(item: Map<String, Any?>): Map<String, Any?> {
	return mapOf("itemId" to item["item_id"], "turnId" to item["turn_id"], "position" to dbl(item, "position"), "role" to item["role"], "kind" to item["kind"], "status" to item["status"], "createdAt" to num(item, "created_at"), "nativeType" to item["native_type"], "text" to item["body_text"], "extraJson" to item["extra_json"], "bodyRev" to num(item, "body_rev"), "renderBlob" to item["render_blob"], "renderVersion" to num(item, "render_version"), "renderState" to item["render_state"], "localState" to item["local_state"], "requestId" to item["request_id"], "localAt" to num(item, "local_at"))
}

private fun permissionOf(raw: String?): Map<String, Any?> {
	// Returns a single-entry map: a null raw value gives "permission" set to null, otherwise
	// "permissionJson" with the raw text. Attention items therefore carry one key or the other.
	return mapOf(if (raw == null) "permission" to null else "permissionJson" to raw)
}

private fun questionOf(raw: String?): Map<String, Any?> {
	// Follows the same pattern as permissionOf, with the keys "question" and "questionJson".
	return mapOf(if (raw == null) "question" to null else "questionJson" to raw)
}

/**
 * Parsing answers_json with JSONArray throws JSONException on text that is not a JSON array, and
 * that ends the whole listing.
 */
@Throws(JSONException::class)
fun listResponses(hostIds: List<String>?): Map<String, Any?> {
	val criteria: String
	val args = ArrayList<Any?>()
	if (hostIds != null) {
		if (hostIds.isEmpty()) {
			return mapOf("items" to emptyList<Map<String, Any?>>())
		}
		criteria = "host_id IN (" + hostIds.joinToString(",", transform = fun(_host: String): String {
			return "?"
		}) + ")"
		args.addAll(hostIds)
	} else {
		// "1=1" leaves the WHERE clause valid when no host filter applies.
		criteria = "1=1"
	}
	// Newest responses come first, at most 500 across the selected hosts.
	val rows = db.query("SELECT host_id,item_id,conversation_id,request_id,decision,state,reason,detail,at,answers_json FROM attention_responses WHERE " + criteria + " ORDER BY at DESC,item_id LIMIT 500", args)
	return mapOf("items" to rows.map(fun(row: Map<String, Any?>): Map<String, Any?> {
		val answersJson = row["answers_json"] as String?
		val answers = if (answersJson != null) {
			// Each array element is read with getString, so the answers come back as a list of
			// strings; a null column gives null answers.
			val parsed = JSONArray(answersJson)
			(0 until parsed.length()).map(fun(index: Int): String {
				return parsed.getString(index)
			})
		} else {
			null
		}
		return mapOf("host" to row["host_id"], "itemId" to row["item_id"], "conversationId" to row["conversation_id"], "requestId" to row["request_id"], "decision" to row["decision"], "state" to row["state"], "reason" to row["reason"], "detail" to row["detail"], "at" to num(row, "at"), "answers" to answers)
	}))
}

/**
 * Lists attention items, newest first, enriched with conversation details when the conversation is
 * stored and not deleted.
 */
fun listAttention(hostIds: List<String>?, state: String?, limit: Int): Map<String, Any?> {
	var criteria = "1=1"
	val args = ArrayList<Any?>()
	if (hostIds != null) {
		if (hostIds.isEmpty()) {
			return mapOf("items" to emptyList<Map<String, Any?>>())
		}
		criteria += " AND a.host_id IN (" + hostIds.joinToString(",", transform = fun(_host: String): String {
				return "?"
			}) + ")"
		args.addAll(hostIds)
	}
	if (state != null) {
		// This adds a filter on the attention item's state.
		criteria += " AND state=?"
		args.add(state)
	}
	// The LEFT JOIN keeps items whose conversation is unknown or soft-deleted, with null
	// conversation fields. is_child uses the same capabilities substring test as
	// listConversations.
	val rows = db.query("SELECT a.host_id,a.item_id,a.conversation_id,a.kind,a.state,a.title,a.discovered_at,a.source_at,a.answered_at,a.closed_at,a.notified_at,a.answerable,a.message_item_id,a.question_json,a.permission_json,c.source_id,c.project_id,c.provider,COALESCE(c.alias,c.title) AS conversation_title,CASE WHEN c.provider='opencode' AND instr(c.capabilities_json,'\"_parentConversationId\":\"')>0 THEN 1 ELSE 0 END AS is_child FROM attention a LEFT JOIN conversations c ON c.host_id=a.host_id AND c.conversation_id=a.conversation_id AND c.deleted=0 WHERE " + criteria + " ORDER BY discovered_at DESC,item_id DESC LIMIT " + limit, args)
	return mapOf("items" to rows.map(fun(row: Map<String, Any?>): Map<String, Any?> {
		return mapOf("host" to row["host_id"], "itemId" to row["item_id"], "conversationId" to row["conversation_id"], "kind" to row["kind"], "state" to row["state"], "title" to row["title"], "discoveredAt" to num(row, "discovered_at"), "sourceAt" to num(row, "source_at"), "answeredAt" to num(row, "answered_at"), "closedAt" to num(row, "closed_at"), "notifiedAt" to num(row, "notified_at"), "answerable" to (num(row, "answerable") == 1L), "messageItemId" to row["message_item_id"], "sourceId" to row["source_id"], "projectId" to row["project_id"], "provider" to row["provider"], "conversationTitle" to row["conversation_title"], "childConversation" to (num(row, "is_child") == 1L)) + questionOf(row["question_json"] as String?) + permissionOf(row["permission_json"] as String?)
	}))
}

// keys are (provider, native host id, native conversation id)
fun findNative(keys: List<Triple<String, String, String>>): Map<String, Any?> {
	// Matches native keys to stored conversations. The same native key can match conversations on
	// several hosts, and each match repeats the key it came from.
	val matches = ArrayList<Map<String, Any?>>()
	keys.forEach(fun(key: Triple<String, String, String>){
		val (provider, hostId, nativeConversationId) = key
		// Keys with an empty native host id or native conversation id are skipped and never
		// matched.
		if (nativeConversationId.length == 0 || hostId.length == 0) {
			return
		}
		db.query("SELECT host_id,conversation_id FROM conversations WHERE native_conversation_id=? AND native_host_id=? AND provider=? AND deleted=0 ORDER BY host_id,conversation_id", listOf<Any?>(nativeConversationId, hostId, provider)).forEach(fun(row: Map<String, Any?>){
			matches.add(mapOf("host" to row["host_id"], "conversationId" to row["conversation_id"], "provider" to provider, "nativeHostId" to hostId, "nativeConversationId" to nativeConversationId))
		})
	})
	return mapOf("matches" to matches)
}

// one stored response per item; the latest write wins
fun setResponse(host: String, r: SyncResponse): Map<String, Any?> {
	// Replaces the stored response for this item by deleting, then inserting, in one transaction.
	return tx<Map<String, Any?>>(fun(): Map<String, Any?> {
		db.exec("DELETE FROM attention_responses WHERE host_id=? AND item_id=?", listOf<Any?>(host, r.itemId))
		// The answers list is stored as JSON array text, which listResponses decodes back into
		// strings.
		db.exec("INSERT INTO attention_responses(host_id,item_id,conversation_id,request_id,decision,state,reason,detail,at,answers_json) VALUES(?,?,?,?,?,?,?,?,?,?)", listOf<Any?>(host, r.itemId, r.conversationId, r.requestId, r.decision, r.state, r.reason, r.detail, r.at, if (r.answers != null) JSONArray(r.answers).toString() else null))
		return mapOf("stored" to true)
	})
}

// opened_at orders eviction: least recently opened goes first
fun setOpened(host: String, conversation: String, openedAt: Long): Map<String, Boolean> {
	return tx<Map<String, Boolean>>(fun(): Map<String, Boolean> {
		// Higher values mean more recently opened, so this conversation moves later in evict's
		// order.
		db.exec("UPDATE conversations SET opened_at=? WHERE host_id=? AND conversation_id=?", listOf<Any?>(openedAt, host, conversation))
		return mapOf("updated" to true)
	})
}

fun advanceRead(host: String, conversation: String, position: Double): Map<String, Boolean> {
	return tx<Map<String, Boolean>>(fun(): Map<String, Boolean> {
		// The read position only moves forward. Example: stored 20.0 and position 15.0 change
		// nothing. The result is true even when no row changed.
		db.exec("UPDATE conversations SET read_position=? WHERE host_id=? AND conversation_id=? AND (read_position IS NULL OR read_position<?)", listOf<Any?>(position, host, conversation, position))
		return mapOf("updated" to true)
	})
}

/**
 * Each field is set independently. aliasSet tells "set alias to null" apart from "leave the alias
 * alone", because a null alias alone cannot.
 */
fun setPinAlias(host: String, conversation: String, pinned: Boolean?, aliasSet: Boolean, alias: String?, metaAt: Long?): Map<String, Boolean> {
	return tx<Map<String, Boolean>>(fun(): Map<String, Boolean> {
		if (pinned != null) {
			db.exec("UPDATE conversations SET pinned=? WHERE host_id=? AND conversation_id=?", listOf<Any?>(flag(pinned), host, conversation))
		}
		if (aliasSet) {
			db.exec("UPDATE conversations SET alias=? WHERE host_id=? AND conversation_id=?", listOf<Any?>(alias, host, conversation))
		}
		if (metaAt != null) {
			db.exec("UPDATE conversations SET meta_updated_at=? WHERE host_id=? AND conversation_id=?", listOf<Any?>(metaAt, host, conversation))
		}
		return mapOf("updated" to true)
	})
}

fun setPhoneFlag(host: String, conversation: String, archived: Boolean): Map<String, Boolean> {
	return tx<Map<String, Boolean>>(fun(): Map<String, Boolean> {
		// This is the phone's own archive flag, separate from the source's archived column;
		// listConversations hides a conversation if either is set.
		db.exec("UPDATE conversations SET phone_archived=? WHERE host_id=? AND conversation_id=?", listOf<Any?>(flag(archived), host, conversation))
		return mapOf("updated" to true)
	})
}

fun setPhoneRemoved(host: String, conversation: String): Map<String, Boolean> {
	return tx<Map<String, Boolean>>(fun(): Map<String, Boolean> {
		// Sets phone_removed to 1. The row stays, but it is hidden from listConversations and from
		// the catalog counts; applyConversations updates do not reset this column.
		db.exec("UPDATE conversations SET phone_removed=1 WHERE host_id=? AND conversation_id=?", listOf<Any?>(host, conversation))
		return mapOf("updated" to true)
	})
}

fun setSourceState(host: String, source: String, state: String): Map<String, Boolean> {
	return tx<Map<String, Boolean>>(fun(): Map<String, Boolean> {
		// The state is stored as given, with no check on its value.
		db.exec("UPDATE sources SET sync_state=? WHERE host_id=? AND source_id=?", listOf<Any?>(state, host, source))
		return mapOf("updated" to true)
	})
}

fun resetCursor(host: String, source: String?, conversation: String?): Map<String, Boolean> {
	return tx<Map<String, Boolean>>(fun(): Map<String, Boolean> {
		if (source != null) {
			// Clearing the cursor leaves the stored conversations in place.
			db.exec("UPDATE sources SET conv_cursor=NULL WHERE host_id=? AND source_id=?", listOf<Any?>(host, source))
		}
		if (conversation != null) {
			listOf("messages", "turns", "gaps").forEach(fun(table: String){
				// local echoes are kept
				db.exec("DELETE FROM " + table + " WHERE host_id=? AND conversation_id=? AND " + (if (table == "messages") "local_state IS NULL" else "1=1"), listOf<Any?>(host, conversation))
			})
			// Clearing local_seq and remote_older removes the local baseline, as eviction does.
			db.exec("UPDATE conversations SET local_seq=NULL,remote_older=NULL WHERE host_id=? AND conversation_id=?", listOf<Any?>(host, conversation))
			// Echo bytes remain after the delete, so the total is rebuilt from the rows that are
			// left.
			refreshBytes(host, conversation)
		}
		return mapOf("updated" to true)
	})
}

fun markNotified(host: String, itemId: String, at: Long): Map<String, Boolean> {
	return tx<Map<String, Boolean>>(fun(): Map<String, Boolean> {
		// notified_at is kept when the feed replaces the item in applyAttention.
		db.exec("UPDATE attention SET notified_at=? WHERE host_id=? AND item_id=?", listOf<Any?>(at, host, itemId))
		return mapOf("updated" to true)
	})
}

// diagnostics: row counts and the byte budget
fun stats(host: String?): Map<String, Any?> {
	// The host filter is built once as a WHERE clause and shared by every count, with the same
	// args.
	val criteria = if (host == null) "" else " WHERE host_id=?"
	val args: List<Any?> = if (host == null) emptyList<Any?>() else listOf<Any?>(host)
	val used = num(one("SELECT COALESCE(SUM(stored_bytes),0) AS b FROM conversations" + criteria, args), "b") ?: 0L
	return mapOf("hosts" to countRows(criteria, args, "hosts"), "sources" to countRows(criteria, args, "sources"), "conversations" to countRows(criteria, args, "conversations"), "messages" to countRows(criteria, args, "messages"), "pendingRender" to countRows(criteria, args, "messages", "render_state='pending'"), "tooLarge" to countRows(criteria, args, "messages", "render_state='too_large'"), "attentionOpen" to countRows(criteria, args, "attention", "state='open'"), "bytes" to used, "budgetBytes" to budgetBytes)
}

/**
 * Joins the host filter and an extra condition. No host with an extra gives " WHERE extra"; a host
 * with an extra gives " WHERE host_id=? AND extra".
 */
private fun countRows(criteria: String, args: List<Any?>, table: String, extra: String = ""): Long {
	val clause = if (criteria.length == 0) {
		if (extra.length == 0) "" else (" WHERE " + extra)
	} else {
		criteria + (if (extra.length == 0) "" else (" AND " + extra))
	}
	return num(one("SELECT COUNT(*) AS n FROM " + table + clause, args), "n") ?: 0L
}

/**
 * Booleans are stored as 0/1 integers, the form the queries compare against.
 */
private fun flag(value: Boolean): Long = if (value) 1L else 0L

companion object {
	/**
	 * Equals the number of schema stages listed below: the initial tables plus four upgrades.
	 */
	const val SCHEMA_VERSION = 5
	const val DEFAULT_BUDGET: Long = 268435456 // 256 MiB
	/**
	 * This is the cap in UTF-8 bytes for a render blob; setRender marks larger results too_large.
	 */
	const val RENDER_LIMIT = 262144
	const val LIST_SQL_PROBE = "SELECT conversation_id FROM conversations WHERE deleted=0 ORDER BY pinned DESC,recency_at DESC,host_id DESC,conversation_id DESC LIMIT 41"
	/**
	 * host_name comes from the hosts join and sync_state from the sources LEFT JOIN, which can be
	 * null.
	 */
	private const val LIST_COLUMNS = "c.host_id,c.conversation_id,c.source_id,c.project_id,c.provider,c.title,c.alias,c.pinned,c.native_pinned,c.recency_at,c.updated_at,c.status,c.status_at,c.read_position,c.last_position,c.archived,c.phone_archived,c.capabilities_json,c.messages_seq,c.native_conversation_id,h.name AS host_name,s.sync_state"
	/**
	 * Only these kinds get render jobs in applyMessages.
	 */
	private val RENDERED_KINDS = setOf("message", "reasoning")

	/**
	 * Every table starts its key with host_id, which lets purgeHost clear a host with one
	 * statement per table.
	 */
	val SCHEMA_V1: List<String> = listOf(
		"CREATE TABLE hosts(host_id TEXT PRIMARY KEY," +
		"remote_host_id TEXT NOT NULL,store_id TEXT NOT NULL,name TEXT," +
		"agent_sync_version INTEGER NOT NULL DEFAULT 1," +
		"last_hello_at INTEGER NOT NULL,server_time INTEGER," +
		"limits_json TEXT NOT NULL DEFAULT '{}')",
		"CREATE TABLE sources(host_id TEXT NOT NULL,source_id TEXT NOT NULL," +
		"provider TEXT NOT NULL,name TEXT," +
		"availability TEXT NOT NULL,scope_revision TEXT," +
		"capabilities_json TEXT NOT NULL DEFAULT '{}'," +
		"conv_cursor TEXT,sync_state TEXT NOT NULL DEFAULT 'ready'," +
		"full_gen INTEGER NOT NULL DEFAULT 0," +
		"full_active INTEGER NOT NULL DEFAULT 0," +
		"PRIMARY KEY(host_id,source_id))",
		"CREATE TABLE projects(host_id TEXT NOT NULL,project_id TEXT NOT NULL," +
		"source_id TEXT NOT NULL,name TEXT,kind TEXT NOT NULL," +
		"PRIMARY KEY(host_id,project_id))",
		"CREATE TABLE conversations(host_id TEXT NOT NULL," +
		"conversation_id TEXT NOT NULL,source_id TEXT NOT NULL," +
		"project_id TEXT,provider TEXT NOT NULL,title TEXT," +
		"created_at INTEGER,updated_at INTEGER," +
		"recency_at INTEGER NOT NULL DEFAULT 0," +
		"archived INTEGER NOT NULL DEFAULT 0," +
		"status TEXT NOT NULL,status_at INTEGER," +
		"native_pinned INTEGER NOT NULL DEFAULT 0," +
		"pinned INTEGER NOT NULL DEFAULT 0,alias TEXT," +
		"read_position REAL,last_position REAL," +
		"messages_seq INTEGER NOT NULL DEFAULT 0," +
		"local_seq INTEGER,remote_older INTEGER," +
		"deleted INTEGER NOT NULL DEFAULT 0," +
		"capabilities_json TEXT NOT NULL DEFAULT '{}'," +
		"opened_at INTEGER NOT NULL DEFAULT 0," +
		"stored_bytes INTEGER NOT NULL DEFAULT 0," +
		"seen_gen INTEGER NOT NULL DEFAULT 0," +
		"PRIMARY KEY(host_id,conversation_id))",
		"CREATE INDEX sync_conversation_order ON conversations(" +
		"deleted,pinned DESC,recency_at DESC,host_id DESC," +
		"conversation_id DESC)",
		"CREATE INDEX sync_conversation_source " +
		"ON conversations(host_id,source_id)",
		"CREATE TABLE messages(host_id TEXT NOT NULL," +
		"conversation_id TEXT NOT NULL,item_id TEXT NOT NULL," +
		"turn_id TEXT,position REAL NOT NULL," +
		"role TEXT,kind TEXT NOT NULL,status TEXT," +
		"created_at INTEGER,native_type TEXT," +
		"body_text TEXT NOT NULL DEFAULT ''," +
		"extra_json TEXT NOT NULL DEFAULT '{}'," +
		"body_rev INTEGER NOT NULL DEFAULT 1,render_blob TEXT," +
		"render_version INTEGER NOT NULL DEFAULT 0," +
		"render_state TEXT NOT NULL DEFAULT 'pending'," +
		"bytes INTEGER NOT NULL DEFAULT 0,local_state TEXT," +
		"request_id TEXT,local_at INTEGER," +
		"PRIMARY KEY(host_id,conversation_id,item_id))",
		"CREATE INDEX sync_message_position ON " +
		"messages(host_id,conversation_id,position)",
		"CREATE TABLE turns(host_id TEXT NOT NULL," +
		"conversation_id TEXT NOT NULL,turn_id TEXT NOT NULL," +
		"position REAL NOT NULL,status TEXT," +
		"started_at INTEGER,completed_at INTEGER," +
		"PRIMARY KEY(host_id,conversation_id,turn_id))",
		"CREATE TABLE gaps(host_id TEXT NOT NULL," +
		"conversation_id TEXT NOT NULL,position REAL," +
		"reason TEXT NOT NULL," +
		"PRIMARY KEY(host_id,conversation_id))",
		"CREATE TABLE attention(host_id TEXT NOT NULL," +
		"item_id TEXT NOT NULL,conversation_id TEXT NOT NULL," +
		"kind TEXT NOT NULL,state TEXT NOT NULL,title TEXT," +
		"discovered_at INTEGER NOT NULL,source_at INTEGER," +
		"answered_at INTEGER,closed_at INTEGER," +
		"notified_at INTEGER," +
		"answerable INTEGER NOT NULL DEFAULT 0," +
		"seen_gen INTEGER NOT NULL DEFAULT 0," +
		"PRIMARY KEY(host_id,item_id))",
		"CREATE INDEX sync_attention_state " +
		"ON attention(state,discovered_at)",
		"CREATE TABLE sync_state(host_id TEXT NOT NULL," +
		"key TEXT NOT NULL,value TEXT," +
		"PRIMARY KEY(host_id,key))"
	)
	/**
	 * Adds native id columns with an index for findNative, and the attention_responses table.
	 */
	val UPGRADE_V2: List<String> = listOf(
		"ALTER TABLE conversations ADD COLUMN native_conversation_id TEXT",
		"ALTER TABLE conversations ADD COLUMN native_host_id TEXT",
		"CREATE INDEX sync_conversation_native " +
		"ON conversations(native_conversation_id)",
		"ALTER TABLE attention ADD COLUMN message_item_id TEXT",
		"CREATE TABLE attention_responses(" +
		"host_id TEXT NOT NULL,item_id TEXT NOT NULL," +
		"conversation_id TEXT NOT NULL,request_id TEXT NOT NULL," +
		"decision TEXT NOT NULL,state TEXT NOT NULL," +
		"reason TEXT,detail TEXT,at INTEGER NOT NULL," +
		"PRIMARY KEY(host_id,item_id))"
	)
	/**
	 * Adds JSON text columns for questions and answers.
	 */
	val UPGRADE_V3: List<String> = listOf(
		"ALTER TABLE attention ADD COLUMN question_json TEXT",
		"ALTER TABLE attention_responses ADD COLUMN answers_json TEXT"
	)
	/**
	 * Adds the JSON text column that permissionOf reads.
	 */
	val UPGRADE_V4: List<String> = listOf(
		"ALTER TABLE attention ADD COLUMN permission_json TEXT"
	)
	/**
	 * The defaults of 0 leave existing rows unarchived and not removed on the phone, so they stay
	 * listed after the upgrade.
	 */
	val UPGRADE_V5: List<String> = listOf(
		"ALTER TABLE conversations ADD COLUMN phone_archived INTEGER NOT NULL DEFAULT 0",
		"ALTER TABLE conversations ADD COLUMN phone_removed INTEGER NOT NULL DEFAULT 0",
		"ALTER TABLE conversations ADD COLUMN meta_updated_at INTEGER NOT NULL DEFAULT 0"
	)
	// the full schema: initial tables followed by every upgrade in order
	val SCHEMA: List<String> = SCHEMA_V1 + UPGRADE_V2 + UPGRADE_V3 + UPGRADE_V4 + UPGRADE_V5

	// echo matching ignores line-ending, Unicode form and surrounding whitespace differences
	fun normalize(text: String): String = Normalizer.normalize(text.replace("\r\n", "\n"), Normalizer.Form.NFC).trim()

	/**
	 * Counts encoded bytes, not characters: "é" counts as 2, and null counts as 0.
	 */
	fun utf8(text: String?): Long = if (text == null) 0L else text.toByteArray(Charsets.UTF_8).size.toLong()

}

}

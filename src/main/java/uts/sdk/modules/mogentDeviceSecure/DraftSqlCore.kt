/*
 * Stores per-scope text drafts in SQL tables and tracks their locking, submissions and the import
 * of legacy entries. A scope must be registered before other calls will accept it. A locked scope
 * accepts writes only for targets granted at its current lock generation. Drafts use optimistic
 * generations: each save names the generation it expects and bumps it by one. Submissions are
 * prepared against a live draft and resolved once, and an accepted submission clears that draft.
 * Legacy keys move through the states unclaimed, conflict, copied and removed. Every public method
 * is synchronized on the instance and runs in one transaction.
 */
package uts.sdk.modules.mogentDeviceSecure

import java.security.MessageDigest
import org.json.JSONArray

class DraftSqlCore(private val db: DraftDatabase) {
    companion object {
        /**
         * Table layout that the queries below rely on; the drafts indexes match the updated DESC,
         * id DESC order that list pages through.
         */
        val SCHEMA = listOf(
            "CREATE TABLE draft_scopes(id TEXT PRIMARY KEY,identity TEXT NOT NULL,last_origin TEXT NOT NULL,locked INTEGER NOT NULL DEFAULT 0,lock_generation INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE draft_access(scope TEXT NOT NULL,target TEXT NOT NULL,lock_generation INTEGER NOT NULL,PRIMARY KEY(scope,target))",
            "CREATE TABLE drafts(id TEXT PRIMARY KEY,scope TEXT NOT NULL,target TEXT NOT NULL,generation INTEGER NOT NULL,body TEXT NOT NULL,chars INTEGER NOT NULL,updated INTEGER NOT NULL,deleted INTEGER NOT NULL DEFAULT 0,identity_version INTEGER NOT NULL DEFAULT 1)",
            "CREATE INDEX draft_scope_page ON drafts(scope,deleted,updated DESC,id DESC)",
            "CREATE INDEX draft_all_page ON drafts(deleted,updated DESC,id DESC)",
            "CREATE TABLE draft_submissions(scope TEXT NOT NULL,request_id TEXT NOT NULL,draft_id TEXT NOT NULL,generation INTEGER NOT NULL,state TEXT NOT NULL,bound_target TEXT,PRIMARY KEY(scope,request_id))",
            "CREATE TABLE draft_migrations(legacy_key TEXT PRIMARY KEY,fingerprint TEXT NOT NULL,draft_id TEXT,generation INTEGER,state TEXT NOT NULL)",
            "CREATE INDEX draft_migration_pending ON draft_migrations(state,legacy_key)"
        )
        /**
         * Lowercase hex SHA-256 of the string's UTF-8 bytes, always 64 characters, which is the
         * form list and migrate check with their regex.
         */
        fun hash(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }
    /**
     * Reads a numeric column as Long and fails if the column is missing or null.
     */
    private fun num(r: Map<String, Any?>, key: String) = (r[key] as Number).toLong()
    private fun one(sql: String, args: List<Any?>) = db.query(sql, args).firstOrNull()
    /**
     * Commits only when the block returns normally; any Throwable rolls the transaction back and
     * is rethrown, so a failed check after an earlier write in the same block leaves no partial
     * change.
     */
    private fun <T> tx(f: () -> T): T {
        db.begin()
        try { val out = f(); db.commit(); return out } catch (e: Throwable) { db.rollback(); throw e }
    }
    // Resolves a registered scope id; writes to a locked scope need a target granted for the current lock generation.
    private fun scope(s: DraftScope, write: Boolean = true, target: DraftTarget? = null): String {
        // The scope id is the hash of the canonical identity, so the same identity always maps to
        // the same row.
        val identity = s.canonical()
        val id = hash(identity)
        val row = one("SELECT identity,locked,lock_generation FROM draft_scopes WHERE id=?", listOf(id)) ?: throw IllegalArgumentException("draft_scope_unknown")
        // Comparing the stored identity as well as its hash means a row whose identity differs is
        // treated as unknown.
        if (row["identity"] != identity) throw IllegalArgumentException("draft_scope_unknown")
        // A lock only restricts writes, and a write with no target on a locked scope always fails.
        // Example: lock_generation 2 with a grant stored at 1 is rejected.
        if (write && num(row, "locked") != 0L) {
            val access = target?.let { one("SELECT lock_generation FROM draft_access WHERE scope=? AND target=?", listOf(id, it.canonical())) }
            if (access == null || num(access, "lock_generation") != num(row, "lock_generation")) throw IllegalArgumentException("draft_scope_locked")
        }
        return id
    }
    /**
     * The draft id is the hash of the JSON array [scopeId, canonical target], so there is at most
     * one draft row per scope and target.
     */
    private fun id(scope: String, target: DraftTarget) = hash(JSONArray(listOf(scope, target.canonical())).toString())
    @Synchronized
    fun register(s: DraftScope): String = tx {
        val identity = s.canonical()
        val id = hash(identity)
        // INSERT OR IGNORE makes repeated registration a no-op, and the require then checks that
        // the row at this id holds the same identity.
        db.exec("INSERT OR IGNORE INTO draft_scopes(id,identity,last_origin) VALUES(?,?,?)", listOf(id, identity, s.origin))
        require(one("SELECT identity FROM draft_scopes WHERE id=?", listOf(id))?.get("identity") == identity)
        // last_origin is overwritten on every register call, including repeats.
        db.exec("UPDATE draft_scopes SET last_origin=? WHERE id=?", listOf(s.origin, id))
        id
    }
    @Synchronized
    fun metadata(s: DraftScope): Map<String, Any?> = tx { one("SELECT locked,lock_generation FROM draft_scopes WHERE id=?", listOf(scope(s, false)))!! }
    @Synchronized
    fun lock(s: DraftScope): Unit = tx { db.exec("UPDATE draft_scopes SET locked=1,lock_generation=lock_generation+1 WHERE id=?", listOf(scope(s, false))) }
    @Synchronized
    fun authorizeTarget(s: DraftScope, t: DraftTarget, expectedLock: Long? = null): Unit = tx {
        val scopeId = scope(s, false)
        val scopeRow = one("SELECT lock_generation FROM draft_scopes WHERE id=?", listOf(scopeId))!!
        if (expectedLock != null && num(scopeRow, "lock_generation") != expectedLock) throw IllegalArgumentException("draft_scope_changed")
        db.exec(
            "INSERT INTO draft_access(scope,target,lock_generation) VALUES(?,?,?) ON CONFLICT(scope,target) DO UPDATE SET lock_generation=excluded.lock_generation",
            listOf(scopeId, t.canonical(), scopeRow["lock_generation"])
        )
    }
    private fun saveInside(scopeId: String, t: DraftTarget, expected: Long, body: String, now: Long): Long {
        // Generations stay below 2^53 - 1 so they remain exact as JavaScript numbers.
        require(expected in 0..9007199254740990L && now >= 0)
        // The limit counts UTF-8 bytes, while the chars column stores the UTF-16 length.
        if (body.toByteArray().size > 256*1024) throw IllegalArgumentException("draft_too_large")
        // A missing row counts as generation 0, so the first save must pass expected 0 and stores
        // 1.
        val current = one("SELECT generation FROM drafts WHERE id=?", listOf(id(scopeId, t)))?.let { num(it, "generation") } ?: 0L
        if (current != expected) throw IllegalArgumentException("draft_generation_conflict")
        val next = expected + 1L
        // An empty body is stored as a tombstone with deleted=1, and its generation still
        // increases. Example: expected 3 against a stored 3 writes 4. A stored 4 throws a
        // conflict.
        db.exec(
            "INSERT INTO drafts(id,scope,target,generation,body,chars,updated,deleted,identity_version) VALUES(?,?,?,?,?,?,?,?,2) ON CONFLICT(id) DO UPDATE SET generation=excluded.generation,body=excluded.body,chars=excluded.chars,updated=excluded.updated,deleted=excluded.deleted,identity_version=2",
            listOf(id(scopeId, t), scopeId, t.canonical(), next, body, body.length, now, if (body.isEmpty()) 1 else 0)
        )
        return next
    }
    /**
     * When bound is true, a grant at the current lock generation is required even if the scope is
     * unlocked. scope only checks grants on locked scopes.
     */
    private fun boundScope(s: DraftScope, t: DraftTarget, bound: Boolean) =
        scope(s, true, t).also { scopeId -> if (bound && one("SELECT a.target FROM draft_access a JOIN draft_scopes s ON s.id=a.scope WHERE a.scope=? AND a.target=? AND a.lock_generation=s.lock_generation",
                listOf(scopeId, t.canonical())) == null) throw IllegalArgumentException("draft_target_not_authorized") }
    @Synchronized
    fun save(s: DraftScope, t: DraftTarget, expected: Long, body: String, now: Long, bound: Boolean = false): Long = tx {
        val scopeId = boundScope(s, t, bound)
        saveInside(scopeId, t, expected, body, now)
    }
    @Synchronized
    fun read(s: DraftScope, t: DraftTarget, bound: Boolean = false): Map<String, Any?>? = tx {
        // Returns tombstones too, with deleted=1, and null only if the target was never saved. It
        // goes through the write check, so reading a locked scope needs a grant.
        one("SELECT generation,body,deleted FROM drafts WHERE id=?", listOf(id(boundScope(s, t, bound), t)))
    }
    @Synchronized
    fun delete(s: DraftScope, t: DraftTarget, expected: Long, now: Long): Long = save(s, t, expected, "", now)
    @Synchronized
    fun list(s: DraftScope?, after: DraftCursor? = null): List<Map<String, Any?>> = tx {
        var where = "d.deleted=0"
        val args = mutableListOf<Any?>()
        // With a null scope, drafts from all scopes are listed.
        if (s != null) { where += " AND d.scope=?"; args += scope(s, false) }
        // Keyset pagination: continue strictly after the (updated, id) of the cursor.
        if (after != null) {
            // The row-value comparison matches the descending sort, so a row sharing the cursor's
            // updated time is still included when its id is smaller.
            require(after.updated >= 0 && Regex("[a-f0-9]{64}").matches(after.id))
            where += " AND (d.updated,d.id)<(?,?)"
            args += after.updated
            args += after.id
        }
        // The computed locked column is 1 for rows with identity_version below 2. Otherwise it is
        // 0 when the scope is unlocked or the target's grant matches the current lock generation.
        db.query("SELECT d.id,d.scope,s.identity AS scope_identity,d.target,d.generation,d.chars,d.updated,d.identity_version," +
            "CASE WHEN d.identity_version<2 THEN 1 WHEN s.locked=0 OR a.lock_generation=s.lock_generation THEN 0 ELSE 1 END AS locked " +
            "FROM drafts d JOIN draft_scopes s ON s.id=d.scope LEFT JOIN draft_access a ON a.scope=d.scope AND a.target=d.target " +
            "WHERE $where ORDER BY d.updated DESC,d.id DESC LIMIT 41", args)
    }
    @Synchronized
    fun prepare(s: DraftScope, t: DraftTarget, expected: Long, request: String): Unit = tx {
        require(Regex("[A-Za-z0-9_-]{1,150}").matches(request) && expected in 0..9007199254740990L)
        val scopeId = scope(s, true, t)
        val id = id(scopeId, t)
        val old = one("SELECT draft_id,generation FROM draft_submissions WHERE scope=? AND request_id=?", listOf(scopeId, request))
        // Repeating a request id with the same draft and generation is accepted without change.
        // Reusing it for anything else throws.
        if (old != null) { if (old["draft_id"] != id || num(old, "generation") != expected) throw IllegalArgumentException("draft_request_conflict") ; return@tx }
        val row = one("SELECT generation,deleted FROM drafts WHERE id=?", listOf(id))
        // Only a live draft at exactly the expected generation can be submitted.
        if (row == null || num(row, "generation") != expected || num(row, "deleted") != 0L) throw IllegalArgumentException("draft_generation_conflict")
        db.exec("INSERT INTO draft_submissions(scope,request_id,draft_id,generation,state) VALUES(?,?,?,?,'unknown')",
            listOf(scopeId, request, id, expected))
    }
    @Synchronized
    fun resolve(s: DraftScope, request: String, state: String, bound: DraftTarget? = null): Unit = tx {
        // An existing receipt may be resolved again only to the same state and the same bound
        // target. A first resolution moves it out of unknown.
        require(state in listOf("unknown", "accepted", "failed"))
        val scopeId = scope(s, false)
        val r = one("SELECT * FROM draft_submissions WHERE scope=? AND request_id=?", listOf(scopeId, request)) ?: throw IllegalStateException("draft_request_missing")
        if (r["state"] != "unknown" && r["state"] != state) throw IllegalArgumentException("draft_receipt_conflict")
        val target = one("SELECT target FROM drafts WHERE id=?", listOf(r["draft_id"]))!!["target"] as String
        val claim = JSONArray(target)
        // Accepting requires the draft's target to be a five-element JSON array, and a create
        // target also needs a bound chat.
        if (state == "accepted" && claim.length() != 5) throw IllegalArgumentException("draft_legacy_source_unclaimed")
        if (state == "accepted" && claim.getString(0) == "create" && bound == null) throw IllegalArgumentException("draft_binding_required")
        if (r["state"] != "unknown" && r["bound_target"] != bound?.canonical()) throw IllegalArgumentException("draft_receipt_conflict")
        // A bound chat must be the one created from this draft's target.
        if (bound != null) {
            // A bound chat is allowed only on acceptance, and its provider, nativeHost and
            // sourceId must equal elements 1, 2 and 4 of the create target.
            require(state == "accepted" && bound.kind == "chat")
            val creation = JSONArray(one("SELECT target FROM drafts WHERE id=?", listOf(r["draft_id"]))!!["target"] as String)
            require(creation.getString(0) == "create" && creation.getString(1) == bound.provider &&
                creation.getString(2) == bound.nativeHost && creation.length() == 5 && creation.getString(4) == bound.sourceId)
            if (r["bound_target"] != null) require(r["bound_target"] == bound.canonical())
        }
        if (state == "accepted") {
            // Rebuilding the target from the claim re-applies the lock check, so acceptance fails
            // once the grant for that target is stale.
            scope(s, true, DraftTarget(claim.getString(0), claim.getString(1), claim.getString(2), claim.getString(3), claim.getString(4)))
        }
        // Repeat resolutions stop here after the checks, so the draft is cleared at most once.
        if (r["state"] != "unknown") return@tx
        db.exec("UPDATE draft_submissions SET state=?,bound_target=? WHERE scope=? AND request_id=?", listOf(state, bound?.canonical(), scopeId, request))
        // The generation guard leaves a draft alone if it was saved again after prepare. Example:
        // prepared at 4 and saved to 5, so the update matches no row.
        if (state == "accepted") db.exec("UPDATE drafts SET body='',chars=0,deleted=1,generation=generation+1 WHERE id=? AND generation=?", listOf(r["draft_id"], r["generation"]))
    }
    @Synchronized
    fun migrate(key: String, fingerprint: String, s: DraftScope?, t: DraftTarget?, body: String, now: Long): String = tx {
        // The fingerprint must be 64 lowercase hex characters, the shape produced by hash.
        require(key.length <= 4096 && (key.startsWith("mogent:v2:draft:") || key.startsWith("mogent:trial:new-chat:")) &&
            Regex("[a-f0-9]{64}").matches(fingerprint))
        // A marker already recorded for the key returns its stored state, so repeated migration is
        // idempotent. A changed fingerprint is rejected.
        val existing = one("SELECT * FROM draft_migrations WHERE legacy_key=?", listOf(key))
        if (existing != null) {
            if (existing["fingerprint"] != fingerprint) throw IllegalArgumentException("legacy_changed")
            return@tx existing["state"] as String
        }
        // Without a scope and target, only a marker is recorded, and claim can later attach it.
        if (s == null || t == null) {
            db.exec("INSERT INTO draft_migrations(legacy_key,fingerprint,state) VALUES(?,?,'unclaimed')", listOf(key, fingerprint))
            return@tx "unclaimed"
        }
        // As in claim, only a body that hashes to the fingerprint is copied.
        require(hash(body) == fingerprint) { "legacy_snapshot_mismatch" }
        val scopeId = scope(s, true, t)
        val id = id(scopeId, t)
        // Any existing row, tombstones included, blocks the copy so current data is never
        // overwritten.
        if (one("SELECT generation FROM drafts WHERE id=?", listOf(id)) != null) {
            db.exec("INSERT INTO draft_migrations(legacy_key,fingerprint,state) VALUES(?,?,'conflict')", listOf(key, fingerprint))
            return@tx "conflict"
        }
        // Starting from expected 0 always yields generation 1 for a copied draft.
        val generation = saveInside(scopeId, t, 0, body, now)
        db.exec("INSERT INTO draft_migrations(legacy_key,fingerprint,draft_id,generation,state) VALUES(?,?,?,?,'copied')", listOf(key, fingerprint, id, generation))
        "copied"
    }
    @Synchronized
    fun claim(key: String, fingerprint: String, s: DraftScope, t: DraftTarget, body: String, now: Long): String = tx {
        // The supplied body must hash to the recorded fingerprint before a claim is accepted.
        require(hash(body) == fingerprint) { "legacy_snapshot_mismatch" }
        val marker = one("SELECT fingerprint,state FROM draft_migrations WHERE legacy_key=?", listOf(key)) ?: throw IllegalStateException("legacy_missing")
        if (marker["fingerprint"] != fingerprint || marker["state"] != "unclaimed") throw IllegalArgumentException("legacy_claim_conflict")
        val scopeId = scope(s, true, t)
        val id = id(scopeId, t)
        // As in migrate, a claim never overwrites an existing draft row.
        if (one("SELECT generation FROM drafts WHERE id=?", listOf(id)) != null) throw IllegalArgumentException("draft_claim_conflict")
        val generation = saveInside(scopeId, t, 0, body, now)
        db.exec(
            "UPDATE draft_migrations SET draft_id=?,generation=?,state='copied' WHERE legacy_key=? AND fingerprint=? AND state='unclaimed'",
            listOf(id, generation, key, fingerprint)
        )
        "copied"
    }
    @Synchronized
    fun migrationCandidates(): List<Map<String, Any?>> = tx {
        // Returns at most 20 copied markers in key order.
        db.query("SELECT legacy_key,fingerprint,draft_id,generation FROM draft_migrations WHERE state='copied' ORDER BY legacy_key LIMIT 20")
    }
    @Synchronized
    fun verifyMigrationCopy(key: String, fingerprint: String, s: DraftScope, t: DraftTarget): Boolean = tx {
        // Requires a grant at the current lock generation, then checks that the marker is copied
        // and points at this target's draft.
        val scopeId = boundScope(s, t, true)
        val id = id(scopeId, t)
        val row = one("SELECT draft_id,state FROM draft_migrations WHERE legacy_key=? AND fingerprint=?", listOf(key, fingerprint))
        if (row == null || row["state"] != "copied" || row["draft_id"] != id) throw IllegalArgumentException("legacy_claim_conflict")
        // A submission still in state unknown for the draft blocks verification. The method
        // otherwise returns true or throws.
        if (one("SELECT request_id FROM draft_submissions WHERE draft_id=? AND state='unknown' LIMIT 1", listOf(id)) != null)
            throw IllegalArgumentException("draft_submission_unknown")
        true
    }
    @Synchronized
    fun unclaimed(after: String = ""): List<Map<String, Any?>> = tx {
        require(after.length <= 4096)
        // Keyset paging by legacy key: returns up to 21 unclaimed markers with keys strictly
        // greater than after.
        db.query("SELECT legacy_key,fingerprint,state FROM draft_migrations WHERE state='unclaimed' AND legacy_key>? ORDER BY legacy_key LIMIT 21", listOf(after))
    }
    @Synchronized
    fun migrationRemoved(key: String, fingerprint: String): Unit = tx {
        // Only copied markers with a matching fingerprint move to removed, and other calls change
        // nothing.
        db.exec("UPDATE draft_migrations SET state='removed' WHERE legacy_key=? AND fingerprint=? AND state='copied'", listOf(key, fingerprint))
    }
}

/*
 * Provides the hashing, random nonces, ECDSA signing and input checks used to build and sign a
 * canonical LAN request payload. requestPayload validates every field, checks the path with path,
 * hashes the token and body with digest, and joins the pieces into a JSON-array-shaped string.
 * That exact text is what sign signs. Any rejected input surfaces as IllegalArgumentException from
 * require.
 */
package uts.sdk.modules.mogentDeviceSecure

import java.net.URI
import java.security.MessageDigest
import java.security.Signature
import java.security.PrivateKey
import java.security.SecureRandom
import java.util.Base64

object LanTrustCrypto {
    /**
     * Masking with 255 keeps negative bytes from sign-extending, so -1 becomes "ff" and the result
     * is always 64 lowercase hex characters.
     */
    fun digest(bytes: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(bytes)
        return d.joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    /**
     * 32 bytes in unpadded URL-safe Base64 give 43 characters, which is inside the 32..128 range
     * requestPayload accepts for a nonce.
     */
    fun nonce(): String {
        val b = ByteArray(32)
        SecureRandom().nextBytes(b)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    fun sign(key: PrivateKey, payload: String): String {
        val signature = Signature.getInstance("SHA256withECDSA").also { it.initSign(key); it.update(payload.toByteArray(Charsets.UTF_8)) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign())
    }

    fun origin(value: String): URI {
        require(value.length in 1..2048 && value.all { it > ' ' && it != '\\' && it.code != 127 })
        val u = URI(value)
        require(u.scheme == "https" && !u.host.isNullOrEmpty() && u.rawUserInfo == null && u.rawQuery == null && u.rawFragment == null && (u.rawPath.isNullOrEmpty() || u.rawPath == "/"))
        require(u.port == -1 || u.port in 1..65535)
        return u
    }

    /**
     * Throws unless value is a rooted, already-normalized path. For example, "/a/../b" fails
     * because it normalizes to "/b". A leading "//" is refused because it would parse as an
     * authority.
     */
    fun path(value: String) {
        require(value.length in 1..8192 && value.startsWith('/') && !value.startsWith("//") && value.all { it > ' ' && it.code != 127 && it != '\\' && it != '#' })
        val u = URI(value)
        require(!u.isAbsolute && u.rawAuthority == null && u.normalize() == u)
    }

    private fun quote(value: String): String {
        val b = StringBuilder("\"")
        for (c in value) when (c) {
            '"' -> b.append("\\\"")
            '\\' -> b.append("\\\\")
            '\b' -> b.append("\\b")
            '\u000C' -> b.append("\\f")
            '\n' -> b.append("\\n")
            '\r' -> b.append("\\r")
            '\t' -> b.append("\\t")
            else -> if (c.code < 32) b.append("\\u%04x".format(c.code)) else b.append(c)
        }
        return b.append('"').toString()
    }

    fun requestPayload(host: String, boot: String, device: String, epoch: Long, token: String, method: String, rawPath: String, body: ByteArray, timestamp: Long, nonce: String): String {
        // The token must be exactly 43 URL-safe characters, the method must be POST, and the body
        // may be at most 65536 bytes.
        require(Regex("[A-Za-z0-9_-]{1,150}").matches(host) && Regex("[A-Za-z0-9_-]{1,150}").matches(boot) && Regex("[a-f0-9]{64}").matches(device) && epoch in 1..9007199254740991 && Regex("[A-Za-z0-9_-]{43}").matches(token) && method == "POST" && Regex("[A-Za-z0-9_-]{32,128}").matches(nonce) && body.size <= 65536 && timestamp in 1..9007199254740991)
        path(rawPath)
        // The field order is fixed, and the numbers stay unquoted. The token and body appear only
        // as hex SHA-256 digests, giving text like
        // ["MoGent-LAN-Request-v1","h","b",…,7,"…","POST","/x","…",9,"n"].
        return listOf(quote("MoGent-LAN-Request-v1"), quote(host), quote(boot), quote(device), epoch.toString(), quote(digest(token.toByteArray(Charsets.UTF_8))), quote(method), quote(rawPath), quote(digest(body)), timestamp.toString(), quote(nonce)).joinToString(",", "[", "]")
    }
}

/*
 * Keeps one P-256 signing key in the Android Keystore, plus a DeviceSecure record that ties it to
 * a device id: the hex SHA-256 of the public key's encoding. ensure creates the key and record on
 * first use. On every call it checks that the two still match and that the private key exposes no
 * encoding. sign runs ensure before signing, and both methods are synchronized so creation and
 * checking never interleave.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONObject

object LanTrustIdentity {
    /**
     * deviceId and pem are derived from the same encoded public key; pem splits its Base64 into
     * 64-character lines.
     */
    data class Public(val deviceId: String, val pem: String)

    private const val ALIAS = "mogent.lan.trust.v1.p256"
    private const val RECORD = "mogent-lan-trust-identity-v1"

    private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun publicIdentity(store: KeyStore): Public {
        val key = store.getCertificate(ALIAS)?.publicKey as? ECPublicKey
            ?: throw IllegalStateException("trust_key_unavailable")
        // Any key whose curve field is not 256 bits is refused.
        require(key.params.curve.field.fieldSize == 256)
        val deviceId = LanTrustCrypto.digest(key.encoded)
        val pem = "-----BEGIN PUBLIC KEY-----\n" +
            Base64.getEncoder().encodeToString(key.encoded).chunked(64).joinToString("\n") +
            "\n-----END PUBLIC KEY-----\n"
        return Public(deviceId, pem)
    }

    @Synchronized fun ensure(context: Context): Public {
        val store = store()
        if (DeviceSecure.read(context, RECORD) == null) {
            // If the record is missing but the key already exists, this throws rather than
            // generating over the existing identity.
            if (store.containsAlias(ALIAS)) throw IllegalStateException("trust_key_unavailable")
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build())
            }.generateKeyPair()
            if (!DeviceSecure.write(context, RECORD, JSONObject().put("version", 1).put("deviceId", publicIdentity(store).deviceId).toString())) throw IllegalStateException("Check failed.")
        }
        val record = DeviceSecure.read(context, RECORD) ?: throw IllegalStateException("trust_key_unavailable")
        val json = JSONObject(record)
        val public = publicIdentity(store)
        if (json.getInt("version") != 1 || json.getString("deviceId") != public.deviceId) throw IllegalStateException("Check failed.")
        val privateKey = store.getKey(ALIAS, null) as? PrivateKey ?: throw IllegalStateException("trust_key_unavailable")
        // A non-null encoding would mean the private key material is readable, so it is treated as
        // a failed check.
        if (privateKey.encoded != null) throw IllegalStateException("Check failed.")
        return public
    }

    @Synchronized fun sign(context: Context, payload: String): String {
        require(payload.toByteArray(Charsets.UTF_8).size <= 65536)
        ensure(context)
        // The cast is unchecked because ensure has just confirmed the alias holds a PrivateKey.
        return LanTrustCrypto.sign(store().getKey(ALIAS, null) as PrivateKey, payload)
    }
}

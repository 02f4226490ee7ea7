/*
 * Stand-in for the device's Android Keystore (the "AndroidKeyStore" JCA provider), which a phone
 * has and Robolectric does not. install() puts a fresh, empty key store in place, as on a new
 * device: a java.security.Provider named "AndroidKeyStore" with KeyStore "AndroidKeyStore",
 * KeyPairGenerator "EC" and KeyGenerator "AES". Generation honours the KeyGenParameterSpec it is
 * given: the alias, the EC curve of its algorithm parameter spec, the AES key size. Keys live in
 * memory only. Private keys report no encoding (getEncoded() == null) as on a device, while
 * still signing through the platform's EC signature; AES keys stay plain SecretKeySpecs so the
 * platform's AES/GCM cipher takes them.
 */
package stubs.device

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.interfaces.ECPrivateKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object DeviceKeyStore {
    const val NAME = "AndroidKeyStore"

    /** Replaces any earlier instance, so each boot starts with an empty store. */
    @JvmStatic
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(KeyStoreProvider())
    }
}

private class Entry(val key: Key, val certificate: Certificate?)

/** A device-held EC private key: usable for signing, never exported. */
private class HeldPrivateKey(private val inner: ECPrivateKey) : ECPrivateKey {
    override fun getAlgorithm(): String = "EC"
    override fun getFormat(): String? = null
    override fun getEncoded(): ByteArray? = null
    override fun getS(): BigInteger = inner.s
    override fun getParams(): ECParameterSpec = inner.params
}

/** Holds the public key, all that callers read from a key store certificate. */
private class PublicCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = key.encoded
    override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
    override fun toString(): String = "device key certificate"
    override fun getPublicKey(): PublicKey = key
}

private class KeyStoreProvider : Provider(DeviceKeyStore.NAME, "1.0", "device key store stand-in") {
    val held = ConcurrentHashMap<String, Entry>()

    init {
        val provider = this
        putService(object : Service(provider, "KeyStore", DeviceKeyStore.NAME, KeyStoreImpl::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = KeyStoreImpl(provider)
        })
        putService(object : Service(provider, "KeyPairGenerator", "EC", EcGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = EcGenerator(provider)
        })
        putService(object : Service(provider, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesGenerator(provider)
        })
    }
}

/** Another installed provider's engine, so generation never comes back to this one. */
private fun platform(type: String, algorithm: String): Provider =
    Security.getProviders("$type.$algorithm").first { it.name != DeviceKeyStore.NAME }

private class KeyStoreImpl(private val provider: KeyStoreProvider) : KeyStoreSpi() {
    private val entries get() = provider.held
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        entries[alias]?.certificate?.let { arrayOf(it) }
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
    override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
    override fun engineSize(): Int = entries.size
    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? =
        entries.entries.firstOrNull { it.value.certificate == cert }?.key
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

private class EcGenerator(private val provider: KeyStoreProvider) : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("a KeyGenParameterSpec is required")

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
        spec = params as KeyGenParameterSpec
    }

    override fun generateKeyPair(): KeyPair {
        val spec = spec ?: throw IllegalStateException("not initialized")
        val curve = spec.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1")
        val pair = java.security.KeyPairGenerator.getInstance("EC", platform("KeyPairGenerator", "EC"))
            .apply { initialize(curve) }.generateKeyPair()
        val private = HeldPrivateKey(pair.private as ECPrivateKey)
        provider.held[spec.keystoreAlias] = Entry(private, PublicCertificate(pair.public))
        return KeyPair(pair.public, private)
    }
}

private class AesGenerator(private val provider: KeyStoreProvider) : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is required")
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        spec = params as KeyGenParameterSpec
    }

    override fun engineGenerateKey(): SecretKey {
        val spec = spec ?: throw IllegalStateException("not initialized")
        val bits = if (spec.keySize > 0) spec.keySize else 256
        val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
        provider.held[spec.keystoreAlias] = Entry(key, null)
        return key
    }
}

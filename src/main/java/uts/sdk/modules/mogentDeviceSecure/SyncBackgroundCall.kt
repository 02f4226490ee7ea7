/*
 * A single-method interface, so a lambda can implement it, that sends a named operation with a
 * JSON body and returns the JSON reply.
 */
package uts.sdk.modules.mogentDeviceSecure

import java.io.IOException
import java.net.URISyntaxException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.concurrent.ExecutionException
import org.json.JSONException
import org.json.JSONObject

// 后台同步调用：按操作名提交 JSON 请求体并返回 JSON 结果。
fun interface SyncBackgroundCall {
  /**
   * Declares these checked exceptions for Java callers, who must catch or declare I/O,
   * interruption, URI, keystore, signature, certificate, execution and JSON failures.
   */
  @Throws(
    IOException::class,
    InterruptedException::class,
    URISyntaxException::class,
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class,
    SignatureException::class,
    UnrecoverableKeyException::class,
    CertificateException::class,
    ExecutionException::class,
    JSONException::class
  )
  fun call(op: String, body: JSONObject): JSONObject
}

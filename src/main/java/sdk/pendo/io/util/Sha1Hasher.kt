/*
 * Computes SHA-1 hex digests of text, JSON objects or raw bytes. Text and JSON are UTF-8 encoded
 * and passed to hashBytes, which uses one shared MessageDigest.
 */
package sdk.pendo.io.util

import java.nio.charset.Charset
import java.security.MessageDigest

import org.json.JSONObject

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation

object Sha1Hasher {

    private val digest: MessageDigest = MessageDigest.getInstance("SHA-1")

    @Synchronized
    fun hashText(text: String): String {
        return hashBytes(text.toByteArray(charset("UTF-8")))
    }

    @Synchronized
    fun hashJson(jsonObject: JSONObject): String {
        return hashBytes(JSONObjectInstrumentation.toString(jsonObject).toByteArray(charset("UTF-8")))
    }

    @Synchronized
    fun hashBytes(byteArray: ByteArray): String {
        // Clears any leftover state before hashing.
        digest.reset()
        digest.update(byteArray)
        return Utils.bytesToHex(digest.digest())
    }
}

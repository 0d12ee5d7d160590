/*
 * Stores, checks and reports a signed license for this app on the device. A license JSON is
 * accepted by install only after three checks: its ECDSA signature verifies against a public key
 * read from a raw resource, it parses, and one of its listed fingerprints matches this device. The
 * raw text is then written to an encrypted file. Later reads go through savedRaw, which prefers
 * that file and otherwise copies a value from older encrypted shared preferences into it. Device
 * fingerprints come from ANDROID_ID or a persisted random ID, joined with the package name and
 * shortened with SHA-256.
 */
package com.example.uwisviewer.license

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.example.uwisviewer.R
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlin.math.max
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * LicenseManager
 * - Encrypted file + migrácia z EncryptedSharedPreferences
 * - Deterministické hashovanie licencie pre ECDSA verifikáciu
 * - Fallback fingerprint bez ANDROID_ID
 */
object LicenseManager {

    // Pref/kľúče (nechávame kvôli spätnej kompatibilite).
    private const val LICENSE_PREF = "uwis_license_prefs"
    /**
     * Key of the license JSON in the older encrypted preferences, read only to migrate it into the
     * encrypted file.
     */
    private const val LICENSE_KEY = "license_json"
    /**
     * Key of the random device ID in the older preferences, migrated the same way.
     */
    private const val FALLBACK_ID_KEY = "fp_fallback_random"

    // === Dátové triedy ===
    @Serializable
    data class License(
        val id: String,
        val p: String,
        val iat: Long,
        val exp: Long,                    // epoch seconds
        val u: String,
        @Serializable(with = StringOrStringListSerializer::class)
        val d: List<String>,              // device fingerprints (can be string or array in JSON)
        val f: List<String>,
        val sig: String                   // Base64 (URL-safe) ECDSA signature
    )

    // === Helpers ===
    private fun isDebug(ctx: Context): Boolean =
        (ctx.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Unknown fields are ignored, so a license with extra keys still parses. Every License field
     * is required, so a missing one makes parse return null.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    // === Verejné API ===
    fun install(ctx: Context, licenseJson: String): Boolean {
        // The trimmed text is both verified and stored, so isValid later verifies the same string.
        val s = licenseJson.trim()
        if (s.isEmpty()) return false
        // The signature is checked on the raw JSON before parsing, because verifySignature
        // rebuilds the signed string from the JSON tree, not from License.
        if (!verifySignature(ctx, s)) return false
        val lic = parse(s) ?: return false
        if (!isDeviceAllowed(ctx, lic)) return false
        return try {
            // Writing can still throw after the single retry in writeString; that failure is
            // logged and reported as false.
            SecureFiles.writeLicense(ctx, s)
            true
        } catch (t: Throwable) {
            Log.e("UWIS-LIC", "Failed to write license", t)
            false
        }
    }

    fun isValid(ctx: Context): Boolean {
        // With the license_bypass resource set, only debuggable builds skip the checks; other
        // builds fall through to the full check.
        val bypass = ctx.resources.getBoolean(R.bool.license_bypass)
        if (bypass && isDebug(ctx)) return true

        val json = savedRaw(ctx) ?: return false
        val lic = parse(json) ?: return false
        // Expiry is compared in epoch seconds, and a license is still valid in the second equal to
        // exp.
        val now = System.currentTimeMillis() / 1000
        if (now > lic.exp) return false
        if (!isDeviceAllowed(ctx, lic)) return false
        // The signature is checked last, after the cheaper expiry and device checks.
        return verifySignature(ctx, json.trim())
    }

    /**
     * Returns whole days rounded down and never negative, without checking signature or device.
     * Example: exp - now = 200000 s gives 2, and an expired license gives 0.
     */
    fun daysLeft(ctx: Context): Long {
        val lic = currentLicense(ctx) ?: return 0
        val now = System.currentTimeMillis() / 1000
        val sec = max(0L, lic.exp - now)
        return sec / 86400
    }

    fun currentLicense(ctx: Context): License? {
        val json = savedRaw(ctx) ?: return null
        return parse(json)
    }

    /**
     * Any decoding error yields null instead of throwing.
     */
    private fun parse(json: String): License? = try {
        LicenseManager.json.decodeFromString(License.serializer(), json)
    } catch (_: Exception) {
        null
    }

    private fun savedRaw(ctx: Context): String? {
        // The encrypted file wins. If it is empty or unreadable, a nonblank legacy value is copied
        // into the file and returned, so later calls read the file.
        SecureFiles.readLicense(ctx)?.let { return it }
        val legacy = try {
            securePrefs(ctx).getString(LICENSE_KEY, null)
        } catch (_: Exception) {
            null
        }
        if (!legacy.isNullOrBlank()) {
            SecureFiles.writeLicense(ctx, legacy)
            return legacy
        }
        return null
    }

    private fun isDeviceAllowed(ctx: Context, lic: License): Boolean {
        // deterministické poradie: FP (ANDROID_ID) → FP (fallback random)
        val fp = deviceFingerprint(ctx)
        val fpNoHw = deviceFingerprintNoHardwareId(ctx)
        return lic.d.contains(fp) || lic.d.contains(fpNoHw)
    }

    // --- Fingerprints ---

    private fun getOrCreateRandomAppId(ctx: Context): String {
        // Lookup order is file, then legacy preference, then a fresh value, so an ID stays stable
        // while the encrypted file stays readable.
        SecureFiles.readRandomId(ctx)?.let { if (it.isNotBlank()) return it }
        val legacy = try {
            val sp = securePrefs(ctx)
            sp.getString(FALLBACK_ID_KEY, null)
        } catch (_: Exception) {
            null
        }
        if (!legacy.isNullOrBlank()) {
            SecureFiles.writeRandomId(ctx, legacy)
            return legacy
        }
        // 16 random bytes become 32 lowercase hex characters, since %02x writes every byte,
        // negative ones included, as two digits.
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        val newId = bytes.joinToString("") { b -> "%02x".format(b) }
        SecureFiles.writeRandomId(ctx, newId)
        return newId
    }

    /**
     * Primárny FP:
     * sha256(ANDROID_ID + ":" + package).take16hex(LChex)
     */
    fun deviceFingerprint(ctx: Context): String {
        val androidId = try {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Exception) {
            null
        }
        // A missing or blank ANDROID_ID, or a failed lookup, falls back to the persisted random
        // ID.
        val base = if (!androidId.isNullOrBlank()) androidId else getOrCreateRandomAppId(ctx)
        return hash8(base + ":" + ctx.packageName)
    }

    /**
     * Fallback FP bez ANDROID_ID.
     */
    fun deviceFingerprintNoHardwareId(ctx: Context): String {
        // Independent of ANDROID_ID, so a license listing this value still matches after
        // ANDROID_ID changes, as long as the random ID file survives.
        val base = getOrCreateRandomAppId(ctx)
        return hash8(base + ":" + ctx.packageName)
    }

    private fun hash8(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(s.toByteArray())
        // Only the first 8 of the 32 digest bytes are kept, giving 16 hex characters.
        return digest.copyOfRange(0, 8).joinToString("") { b -> "%02x".format(b) }
    }

    /**
     * Verify ECDSA signature over EXACT string:
     * JSON of fields in this exact order:
     * {"id":...,"p":...,"iat":...,"exp":...,"u":...,"d":...,"f":...}
     * Without spaces. Signature is DER (ASN.1) over the raw UTF-8 bytes.
     */
    private fun verifySignature(ctx: Context, licenseJson: String): Boolean {
        return try {
            // Malformed JSON, a non-object root, a missing field, bad Base64 or a key error all
            // land in the catch and return false.
            val root = json.parseToJsonElement(licenseJson).jsonObject
            val sigB64 = (root["sig"] as? JsonPrimitive)?.content ?: return false
            val idEl = root["id"] ?: return false
            val pEl = root["p"] ?: return false
            val iatEl = root["iat"] ?: return false
            val expEl = root["exp"] ?: return false
            val uEl = root["u"] ?: return false
            val dEl = root["d"] ?: return false
            val fEl = root["f"] ?: return false

            fun esc(el: JsonElement): String = toCanonicalJson(el)
            fun escStr(s: String): String = jsonEscape(s)

            // Fields are appended in a fixed order whatever their order in the input, and sig is
            // left out because it signs this string. Example: {"p":"x","id":"a",...} is rebuilt
            // starting {"id":"a","p":"x",...}.
            val canonical = buildString(256) {
                append("{\"id\":"); append(esc(idEl).let { if (idEl is JsonPrimitive && (idEl as JsonPrimitive).isString) escStr((idEl as JsonPrimitive).content) else it}); append(",")
                append("\"p\":");  append(esc(pEl).let  { if (pEl  is JsonPrimitive && (pEl  as JsonPrimitive).isString) escStr((pEl  as JsonPrimitive).content) else it}); append(",")
                // Numbers are copied as their literal input text, so 100 and 100.0 give different
                // signed bytes.
                append("\"iat\":");append(esc(iatEl))
                append(",\"exp\":");append(esc(expEl))
                append(",\"u\":"); append(esc(uEl)); 
                append(",\"d\":"); append(esc(dEl)); 
                append(",\"f\":"); append(esc(fEl)); 
                append("}")
            }

            // The signature must be URL-safe Base64 without line breaks.
            val sigBytes = Base64.decode(sigB64, Base64.URL_SAFE or Base64.NO_WRAP)
            val pub = loadKmsPublicKey(ctx)

            val s = Signature.getInstance("SHA256withECDSA")
            s.initVerify(pub)
            val payloadBytes = canonical.toByteArray(Charsets.UTF_8)
            s.update(payloadBytes)
            return s.verify(sigBytes)
        } catch (_: Exception) {
            false
        }
    }

    /** Canonical JSON (no spaces) */
    private fun toCanonicalJson(el: JsonElement): String = when (el) {
        is JsonPrimitive -> if (el.isString) jsonEscape(el.content) else el.content
        is JsonArray -> buildString {
            // Arrays keep element order, with no spaces after commas.
            append('[')
            el.forEachIndexed { i, v -> if (i>0) append(','); append(toCanonicalJson(v)) }
            append(']')
        }
        is JsonObject -> buildString {
            append('{')
            var first = true
            // Object keys keep the order in which they were parsed; they are not sorted.
            for ((k, v) in el) {
                if (!first) append(',') else first = false
                append(jsonEscape(k)); append(':'); append(toCanonicalJson(v))
            }
            append('}')
        }
    }
    /**
     * Escapes backslash, quote and five named control characters. Every other character, non-ASCII
     * included, is copied as is and later encoded as UTF-8.
     */
    private fun jsonEscape(s: String): String {
        val sb = StringBuilder(s.length + 2)
        sb.append('"')
        for (ch in s) {
            when (ch) {
                '\\' -> sb.append("\\\\")
                '"'  -> sb.append("\\\"")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> sb.append(ch)
            }
        }
        sb.append('"')
        return sb.toString()
    }

    /**
     * The key is read from the raw resource on every verification.
     */
    private fun loadKmsPublicKey(ctx: Context): PublicKey {
        val input = ctx.resources.openRawResource(R.raw.uwis_kms_pubkey)
        // Strips the PEM armor and all whitespace, leaving only the Base64 body of the X.509
        // SubjectPublicKeyInfo.
        val pem = input.bufferedReader().use { it.readText() }
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s".toRegex(), "")
        val der = Base64.decode(pem, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(der)
        val kf = KeyFactory.getInstance("EC")
        return kf.generatePublic(keySpec)
    }

    // === Security internals ===
    private object SecureFiles {
        /**
         * Both files live in the app's files directory, encrypted under the Keystore-backed master
         * key.
         */
        private const val F_LICENSE = "license.json.enc"
        private const val F_RANDOM = "random_id.txt.enc"

        private fun masterKeyAlias(ctx: Context): String =
            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

        private fun encFile(ctx: Context, name: String): EncryptedFile {
            val file = File(ctx.filesDir, name)
            return EncryptedFile.Builder(
                file,
                ctx,
                masterKeyAlias(ctx),
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()
        }

        /**
         * A missing file, a decryption failure or any other error reads as null, which callers
         * treat as absent.
         */
        fun readString(ctx: Context, name: String): String? = try {
            encFile(ctx, name).openFileInput().buffered().use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (_: Exception) {
            null
        }

        fun writeString(ctx: Context, name: String, value: String) {
            try {
                // EncryptedFile will not open output over an existing file. So on failure the old
                // file is deleted and the write retried once, and an error on the retry propagates
                // to the caller.
                encFile(ctx, name).openFileOutput().buffered().use { it.write(value.toByteArray()) }
            } catch (t: Throwable) {
                // pri chybe zmaž starý súbor
                runCatching { File(ctx.filesDir, name).delete() }
                // skús to ešte raz
                encFile(ctx, name).openFileOutput().buffered().use { it.write(value.toByteArray()) }
            }
        }

        fun readLicense(ctx: Context): String? = readString(ctx, F_LICENSE)
        fun writeLicense(ctx: Context, json: String) = writeString(ctx, F_LICENSE, json)
        fun readRandomId(ctx: Context): String? = readString(ctx, F_RANDOM)
        fun writeRandomId(ctx: Context, s: String) = writeString(ctx, F_RANDOM, s)
    }

    private fun securePrefs(ctx: Context): SharedPreferences {
        // Uses the same master key alias as SecureFiles to open the older preference store, which
        // serves only migration.
        val key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        return EncryptedSharedPreferences.create(
            LICENSE_PREF,
            key,
            ctx,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}

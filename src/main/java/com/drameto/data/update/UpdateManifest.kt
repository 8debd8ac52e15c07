/*
 * Verifies and parses a signed update manifest: parse takes an envelope JSON holding a base64url
 * payload and two signatures, and rejects the whole manifest with null on any failure. Both
 * signatures are checked against the still-encoded payload text before it is decoded. After that
 * the code checks the schema, compares the issue time with the caller's last seen value and
 * validates field shapes. Malformed platform entries make parseFile throw, and the catch around
 * parse turns that into the same null rejection.
 */
package com.drameto.data.update

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Parsing и **crypto-верификация** signed `latest.json`.
 *
 * Сначала проверяются обе подписи на **сырых** данных payload; ТОЛЬКО потом
 * payload раскодируется.
 */
object UpdateManifest {

    /** URL манифеста; `-Dklang.update.url` points it at another server (the stand-in, stubs/update). */
    val URL: String get() = System.getProperty("klang.update.url") ?: "https://updates.example/klang/latest.json"

    /** Публичный ключ Ed25519 для подписи манифеста. */
    const val PUBLIC_KEY_ED25519 = "MCowBQYDK2VwAyEARxJGjspYn06rQ/jPHTay2WJ0Ep3rS0wcmw4qTd/knw4="

    /** Публичный ключ ML-DSA для подписи манифеста. */
    const val PUBLIC_KEY_ML_DSA = "MIIHsjALBglghkgBZQMEAxIDggehAF21jUxIhLY6V7oQqGJ2Bl9U2vsJ/Vq2u8Snxc0x7EztZGBASDSqbd0dFj71l4tJ69bFAT4qPz9SsBNNW2hHSvtczT8o037E1K4+rbsn3DsAiGAHLDi9FFgvhV7gDqZYbuaxfQu179x1bGlZz64V1T/eNsMKpKYvNk5Me6ve5UA+Ko0QgrL3DWX0k4FK+TRbYx9e+/wp2l+WavCY7KYe/NGsYZeJEtm5O8cFLBpaSlfOXPpzmHCyMs3K/mJO7iv7AtBbPuUKOUjJMnyKk/b4qFHPd0AILRF6Mw3fyFMNFHw14QTCpIyEv7cJJgzv4OE8POZ+hyAwfNti8u3LLLCwywvL2O1oqd8cnpfXLZtOrSa3dXhuK1Ur1CYuCkOmysaJBEUdqsCjaHdYhKi0cwtlVywI1Rnrp09rH84y/6A9k0brnH6mWnM+lH/AwnrkxS3fooN70zYqgdAkjcoq6dMuCo4aIGf5VrPnQ2+aMYeHyiar7Vj1Wiwch0QWoCYSSrPaQke/jgoN1UbqYNtEOwIdOys//7M7chQTIsL8Yf1vokZwR4bSGaD033XC5jrqxhFRN2wKpK7Oy3viQApgnMqhjKOYuajA+WvR+KDHe0R6K9cETFkG+j3VqipFZ7Te6LmCHzPWr09oIe+ub/v+57JjSfX4/ggWno+1AwqYK7xV3ns1Gn3uLimjDMOs++sd+sk0nAy8RZpqIM5TABKjB20bOAUD65tSr7TSM3ZlB37ZBRdaZcutAqCDMaRZEifOLq4z3vIePi++s7nfqWAQf7GOqQZElIt6iuwKYaza/Pvgfmh7RAWbG/fwUNZbW5H9+z3b27GuidSGtJ9JjEi59JHh+9rdpo+hFRuQ1hwHtxjhqcKS1swPsYqKeVYxolAshAB9SIIh8TbkM3KI/yAbeowma9gmEjr7IXTSdLbErqEDAlbLLs1Y4/OOa6qjbf2gS6gfnwYB66OEocG74VdZhplTlZzhmMUKZtfDoCf3pAyNVIwaRlniMV1uAxNNbmZPOedWHNrSjnkVc9yyKBrPyeYcSNvpHb8G0sZ9sVeZ14f7vA7l5x9mp1nURpSSz9j564fCdUv5P2ZD2ltsF9PvVvsbRqYZ8E3PJB9cIfA6GticG9bjWGiZwsHD+1ZdxwAvTjWlXVsEcWjcaRqbZrlXAR4aj8B9zGWaIusv+tdK5xu4xAxHly7mb5dyym71V15c1UVrwR4FnAMgyVwbtzDYqRmndeM4h1/AM6ovRSsS5ttp/9S/KhwkdfjCqcQFMp7Z4qn0t+yYAPVv9t0CFugv3q+QSL0RQAdQNGZXz/9beDVQrpUC3zQ19m8y0PzENXG2y5dbbN1XzSuU+ubG/PjF56Mj52sUUhrEVM/gnxAiDZZyG5lbqS2V/hIs3fcApWXQ0qGLzl/fx4DliIzqLk9c6Cw3TX4gfLMbW3NwdlQbdVK7NIxLoION0hjR9Chv8f3Bp9TBGkcXSWhoJuwzN2rpv+dtGklEiUl//+FcGED18Tvsuhsgu9/Kv5Fa+nfm2CeXER3wr2dnQ1DxkwNtRaAo6YFEEPDNxFiDT/dZF+/2RTz899yDefAsFckMbVu9RG4jRQ94EXHWR3AbM4620FIIXltNM5y8EIDSeBRobu6SmXhhQnl4/Knb3OnKh4dhYK3I5y4wvE6VO4j7Eh56xnTqFOvXa1PLZ1tnp3Ge4tKicVDLYADLH9AwmQLu+gf83ogJ7DjVK/PaH1cdLA8F4zUJ5RU1kuwdLBnuwpPq/qxZwMNB9c8NN5zuagiCThZOZmJu+wjlSzAXmdgUJG7kDWjrodRzL3h6KZUfZ0cT1LWcsNbh3AuBvoRzbPBaVqfCh5n8eQK7JNzKpAaE0tN5ngzrIC9lFnBz1G0CzBTMEkyZyDAUKmMT95NPh83YuszcEgfRrfzyPQXoYR6kSV3fpZGH2FL6eG1oNygz/KDViWKHgGYBcqSOXELwWXpmJeamu0TU7VaG59v7dhu30v67jW+ks8NSM+aDJizHDrqUBy0e8BiitrwQF7AvB8D13a4yQOpqY32ylDGSjh3GUsXr0ta0K7puZsqQsR4Kb1ZqXXQGioirHG32x2ueWRGfF00JG9CiZsMYr+6fxPgiBno3qehCt2w4hqadWJGzViYKu0NQirXCmCvJSQu167LMOqVNtshPdsR7D5WbCw7xXgWKodoG9Xq09Cv0imNAikyI+ItDpa/Xr4Yi7Z+aCRh4lj3qdfTM++PoR32M54EuBtAW3QodOlhkjgDyqgvJAmAVOQvj4GJIroGvDTrsLdcT31TKtSPRLeBXeP+5cFqXt2PIpexENEd1U17RIvXd06xBfuw1bw/MUqJfWeGheRFawkf8nAV2uVmkceKJTQqpcEoWfrE2BgzDGkPIin0sNpgWdzb8q7+XYe13VWWfPTxDAoqPyxR+T2Yyf1FoAc2n8737grxBcxlGSYWFnz6E/mYPFUQsgGJu9uGf1pYKmwnqGgXGaLn9QN7TWQno+AnuHsoy0l1bZLJS0T3hMQ60L8TUIbGJMV/Ud6WpWCDKmibNs1bsXDDrn/K3jBgXMfmqEiAlVE9Dq/w4z/l4NcU71LUFnBkkTCL9k3Cz"

    /** URL файла, лежащего рядом с манифестом. */
    fun fileUrl(name: String) = URL.substringBeforeLast('/') + "/" + name

    /** Максимальная длина notes в символах. */
    private const val MAX_NOTES = 20_000

    /**
     * Each segment must start with a letter, digit, underscore or hyphen, so "app/klang.apk"
     * matches while ".hidden", "/abs" and "a//b" fail; a dot-leading segment such as ".." cannot
     * match here.
     */
    private val SAFE_PATH = Regex("^[A-Za-z0-9_-][A-Za-z0-9._-]*(/[A-Za-z0-9_-][A-Za-z0-9._-]*)*$")
    /**
     * Exactly 128 hex characters, the length of a 64-byte digest written in hex.
     */
    private val BLAKE2B = Regex("^[0-9a-fA-F]{128}$")
    private val VERSION = Regex("^[0-9]+(\\.[0-9]+){0,3}$")

    /** Файл из платформенного блока (`android`/`windows`). */
    data class File(val file: String, val bytes: Long, val blake2b: String)

    /** Разобранный payload. */
    data class Payload(
        val schema: Int,
        val version: String,
        val versionCode: Int,
        val issuedAt: Long,
        val notes: String,
        val android: File?,
        val windows: File?,
        /** Опциональный источник (безопасный относительный путь); null = нет. */
        val source: String?,
    )

    /**
     * Путь — только безопасный относительный: не длиннее 200 символов,
     * соответствует [SAFE_PATH] и не содержит подстроки `..`.
     */
    private fun safe(p: String) = p.length <= 200 && p.matches(SAFE_PATH) && !p.contains("..")

    /**
     * Yields only JSON string values: a number, boolean, null, object or absent key gives null, so
     * a numeric "version" is treated as missing.
     */
    private fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /** Нет блока → null; иначе обязательны безопасный путь, bytes > 0 и blake2b из 128 hex-символов. */
    private fun JsonObject.parseFile(key: String): File? {
        // An absent or non-object block means that platform has no file, rather than an error.
        val o = get(key) as? JsonObject ?: return null
        // Throwing here rather than returning null makes a present but broken block reject the
        // whole manifest via the catch in parse.
        val file = o.str("file")?.takeIf { safe(it) } ?: throw IllegalArgumentException("bad $key path")
        // Zero or negative sizes are refused, as is anything not readable as a Long.
        val bytes = (o["bytes"] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0 } ?: throw IllegalArgumentException("bad $key size")
        // Hex is accepted in either case here, and the next line stores it lowercased so callers
        // can compare digests case-sensitively.
        val blake = o.str("blake2b")?.takeIf { it.matches(BLAKE2B) } ?: throw IllegalArgumentException("bad $key blake2b")
        return File(file, bytes, blake.lowercase())
    }

    /**
     * Порядок: envelope → **обе** подписи над сырым payload → decode →
     * schema==1 → anti-rollback → shape.
     * Любой провал → **null** (манифест отвергается целиком).
     */
    fun parse(
        envelopeJson: String,
        lastIssuedAt: Long,
        publicKeyEd25519: String = PUBLIC_KEY_ED25519,
        publicKeyMlDsa: String = PUBLIC_KEY_ML_DSA,
    ): Payload? = runCatching {
        // Ограничение размера до парсинга.
        if (envelopeJson.length > 64_000) return null
        // Throws on malformed JSON or a non-object root; both end as null through getOrElse.
        val env = Json.parseToJsonElement(envelopeJson).jsonObject
        // All three envelope fields must be JSON strings; any missing one rejects without
        // attempting verification.
        val payloadB64 = env.str("payload") ?: return null
        val edSig = env.str("signatureEd25519") ?: return null
        val dilSig = env.str("signatureMlDsa") ?: return null

        // 1. ОБЕ подписи — раньше любого раскодирования, на сырых данных payload.
        //    Любая false → reject.
        if (!Ed25519.verify(publicKeyEd25519, payloadB64, edSig)) return null
        // Both checks must pass, and the first failure returns before the second runs.
        if (!MlDsa.verify(publicKeyMlDsa, payloadB64, dilSig)) return null

        // 2. Только теперь — раскодировать payload.
        val payload = Json.parseToJsonElement(
            String(Base64.getUrlDecoder().decode(payloadB64), Charsets.UTF_8),
        ).jsonObject

        // 3. Поддерживается только schema 1.
        if ((payload["schema"] as? JsonPrimitive)?.intOrNull != 1) return null

        // 4. Anti-rollback: issuedAt меньше последнего виденного → reject.
        val issuedAt = (payload["issuedAt"] as? JsonPrimitive)?.longOrNull ?: return null
        // Equal timestamps pass: with lastIssuedAt = 100, issuedAt 100 is accepted and 99
        // rejected, so the same manifest can be re-read.
        if (issuedAt < lastIssuedAt) return null

        // 5. Shape.
        val version = payload.str("version") ?: return null
        // Only the format is checked; nothing here compares this version with an installed one.
        if (!version.matches(VERSION)) return null
        // Zero, negative, non-numeric or out-of-Int-range codes reject the manifest.
        val versionCode = (payload["versionCode"] as? JsonPrimitive)?.intOrNull
            ?.takeIf { it > 0 } ?: return null
        // Missing or non-string notes become an empty string instead of a rejection, and they are
        // cut to MAX_NOTES characters below.
        val notes = payload.str("notes") ?: ""
        // Both platform blocks may be absent, giving a payload with neither file.
        val android = payload.parseFile("android")
        val windows = payload.parseFile("windows")
        // `source` принимается только как безопасный путь, иначе null.
        val source = payload.str("source")?.takeIf { safe(it) }
        // schema is written as the constant 1 because step 3 has already rejected every other
        // value.
        Payload(
            schema = 1,
            version = version,
            versionCode = versionCode,
            issuedAt = issuedAt,
            notes = notes.take(MAX_NOTES),
            android = android,
            windows = windows,
            source = source,
        )
    }.getOrElse { null } // Любое исключение (разбор JSON, "bad ..." из parseFile) → reject
}

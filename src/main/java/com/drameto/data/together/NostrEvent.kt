/*
 * One relay event in the NIP-01 shape: the id is the SHA-256 of the serialized
 * [0, pubkey, created_at, kind, tags, content] array and sig is a BIP-340 Schnorr signature of that
 * id under pubkey. Rooms publish kind 21420 (ephemeral: relays forward it and keep nothing) with one
 * "t" tag naming the room's relay handle.
 */
package com.drameto.data.together

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.int
import kotlinx.serialization.json.put

data class NostrEvent(
    val id: String,
    val pubkey: String,
    val createdAt: Long,
    val kind: Int,
    val tags: List<List<String>>,
    val content: String,
    val sig: String,
) {
    /** Whether the id matches the fields and the signature is pubkey's signature of it. */
    fun verify(): Boolean = runCatching {
        val digest = digest(pubkey, createdAt, kind, tags, content)
        digest.toHex() == id && Schnorr.verify(digest, pubkey.hexToBytes(), sig.hexToBytes())
    }.getOrDefault(false)

    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("pubkey", pubkey)
        put("created_at", createdAt)
        put("kind", kind)
        put("tags", tagsJson(tags))
        put("content", content)
        put("sig", sig)
    }

    companion object {
        /** The event kind rooms use. */
        const val KIND = 21420

        /** A room event carrying [content], tagged with [tag], signed with [secret]. */
        fun sign(secret: ByteArray, tag: String, content: String, createdAt: Long = System.currentTimeMillis() / 1000): NostrEvent {
            val pubkey = Schnorr.publicKey(secret).toHex()
            val tags = listOf(listOf("t", tag))
            val digest = digest(pubkey, createdAt, KIND, tags, content)
            return NostrEvent(digest.toHex(), pubkey, createdAt, KIND, tags, content, Schnorr.sign(digest, secret).toHex())
        }

        /** Reads an event object; null when a field is missing or has the wrong type. */
        fun fromJson(o: JsonObject): NostrEvent? = runCatching {
            NostrEvent(
                o["id"]!!.jsonPrimitive.content,
                o["pubkey"]!!.jsonPrimitive.content,
                o["created_at"]!!.jsonPrimitive.long,
                o["kind"]!!.jsonPrimitive.int,
                o["tags"]!!.jsonArray.map { t -> t.jsonArray.map { it.jsonPrimitive.content } },
                o["content"]!!.jsonPrimitive.content,
                o["sig"]!!.jsonPrimitive.content,
            )
        }.getOrNull()

        private fun tagsJson(tags: List<List<String>>) = JsonArray(tags.map { t -> JsonArray(t.map(::JsonPrimitive)) })

        private fun digest(pubkey: String, createdAt: Long, kind: Int, tags: List<List<String>>, content: String): ByteArray {
            val serial = JsonArray(
                listOf(JsonPrimitive(0), JsonPrimitive(pubkey), JsonPrimitive(createdAt), JsonPrimitive(kind), tagsJson(tags), JsonPrimitive(content)),
            ).toString()
            return MessageDigest.getInstance("SHA-256").digest(serial.toByteArray(Charsets.UTF_8))
        }
    }
}

/*
 * Models a 12-character shared room code and generates, parses or finds one in pasted text,
 * normalizing every accepted form to the same uppercase string. On first use it turns the code
 * into a hex relay tag and a 32-byte room key, caches both and can wipe them. seal and open
 * encrypt and decrypt room messages with a short-lived copy of that key. The cache is filled under
 * double-checked locking, and the key copy is made inside the same lock.
 */
package com.drameto.data.together

import com.drameto.data.sync.KeyDerivation
import java.net.URI
import java.security.SecureRandom

/**
 * A Klang Together room code: 12 characters from a 32-symbol alphabet (~60
 * bits). It is the shared secret of a group session: everyone who enters it
 * derives the same relay handle and room key.
 *
 * Argon2id over the code yields a master key, and HKDF splits that into
 *  - the lobby tag  = HKDF(master, "klang together tag v4")
 *  - the room key   = HKDF(master, "klang together key v4")
 *
 * The Argon2id salt is a fixed protocol constant, so every client derives the
 * same tag from the same code.
 */
class RoomCode private constructor(val raw: String) {

    /** Lazily derived on first use. */
    @Volatile
    private var derived: Derived? = null

    /** Displayable form: `AB3K-7QPL-92XM`. */
    val pretty: String get() = raw.chunked(4).joinToString("-")

    /** Eagerly derive the tag and room key. */
    fun derive() { derivedOrNew() }

    /**
     * Zero and forget the derived key. This only wipes our own derivation cache.
     */
    fun forget() = synchronized(this) {
        // The shared array is zeroed in place before the reference is dropped. Because withKey
        // copies the key under this same lock, a caller's copy is never wiped partway through use.
        // The next derivedOrNew call derives the key again.
        derived?.key?.fill(0)
        derived = null
    }

    /** The relay handle, hex. Computing it derives the room key as well. */
    val tag: String get() = derivedOrNew().tag

    /**
     * The tag and key are kept in one object, so a single volatile write makes both visible
     * together.
     */
    private class Derived(val tag: String, val key: ByteArray)

    /**
     * The first read has no lock and returns at once when the cache is filled. The check is
     * repeated inside the lock so that concurrent callers run the costly Argon2id at most once per
     * cache fill.
     */
    private fun derivedOrNew(): Derived = derived ?: synchronized(this) {
        derived ?: run {
            // Only characters from the alphabet ever reach raw, so US-ASCII encoding loses
            // nothing. Argon2id is called with 64 MiB of memory, 3 passes, parallelism 1 and a
            // 32-byte output.
            val master = KeyDerivation.argon2id(
                raw.toByteArray(Charsets.US_ASCII), ARGON_SALT, MEMORY_KIB, PASSES, 1, 32,
            )
            try {
                // The 16-byte tag becomes 32 lowercase hex characters.
                Derived(
                    tag = KeyDerivation.hkdfBlake2b(master, "klang together tag v4", 16).toHex(),
                    key = KeyDerivation.hkdfBlake2b(master, "klang together key v4", 32),
                )
            } finally {
                // The master key is wiped whether HKDF succeeds or throws. Only the tag and key
                // are kept.
                master.fill(0)
            }
        }.also { derived = it }
    }

    /** Room-AEAD over a protocol blob with this room's key and tag. */
    fun seal(plain: String): String = withKey { roomSeal(it, tag, plain) }

    /** Open a room-AEAD blob; null if it does not open. */
    fun open(sealed: String): String? = withKey { roomOpen(it, tag, sealed) }

    /** Run [block] with a copy of this room's key and erase the copy afterwards. */
    private fun <T> withKey(block: (ByteArray) -> T): T {
        // The copy is taken under the lock, so forget cannot zero the key while it is being
        // copied.
        val key = synchronized(this) { derivedOrNew().key.copyOf() }
        return try { block(key) } finally { key.fill(0) }
    }

    /** App deep link carrying the raw code. */
    val appLink: String get() = "klang://together/$raw"

    /** What every share surface puts into its clipboard line. */
    val link: String get() = appLink

    /**
     * Equality uses raw, which is always the normalized uppercase form. A parsed link, display
     * form and bare code for the same room are therefore equal.
     */
    override fun equals(other: Any?) = other is RoomCode && other.raw == raw
    override fun hashCode() = raw.hashCode()
    override fun toString() = pretty

    companion object {
        /**
         * 12 symbols × 5 bits per symbol from a 32-symbol alphabet gives 60 bits.
         */
        const val LENGTH = 12

        // Crockford-ish base32: no 0/O, no 1/I.
        const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

        // 64 MiB / 3 passes.
        private const val MEMORY_KIB = 65536
        private const val PASSES = 3

        /** Protocol constant, see class docs. */
        private val ARGON_SALT = KeyDerivation.blake2b("klang/together/v4".toByteArray(), 16)

        /**
         * One shared instance serves every generate call.
         */
        private val random = SecureRandom()

        /** A fresh code from the system CSPRNG. */
        fun generate(): RoomCode = RoomCode(
            String(CharArray(LENGTH) { ALPHABET[random.nextInt(ALPHABET.length)] }),
        )

        /**
         * Parse one of:
         *  - a `klang://together/<code>` app link
         *  - the `AB3K-7QPL-92XM` display form
         *  - the bare 12-character code
         * Case-insensitive. Text with any other scheme is rejected.
         */
        fun parse(text: String?): RoomCode? {
            if (text == null) return null
            val t = text.trim()
            // Text that is not a valid URI, such as a code with spaces, gives null here and falls
            // through to the bare-text branch.
            val uri = runCatching { URI(t) }.getOrNull()
            val candidate = when {
                // The scheme match ignores case, but the host must be exactly "together".
                uri?.scheme.equals("klang", ignoreCase = true) && uri?.host == "together" ->
                    uri!!.path.trim('/')
                // Any other scheme is rejected. A display form like AB3K-7QPL-92XM has no colon,
                // so its scheme is null.
                uri?.scheme != null -> return null
                else -> t
            }
            // Only letters, digits, whitespace and hyphens may pass; the next step removes the
            // separators.
            if (!candidate.matches(Regex("[A-Za-z0-9\\s-]+"))) return null
            val clean = candidate.uppercase()
                .filter { it.isLetterOrDigit() }
            return clean.takeIf { it.length == LENGTH && it.all { c -> c in ALPHABET } }
                ?.let(::RoomCode)
        }

        /**
         * Find a code inside free text such as a pasted message. Structured
         * shapes only; this never fishes bare 12-character runs out of prose.
         */
        fun find(text: String?): RoomCode? {
            if (text == null) return null
            // Each link-shaped token is passed to parse in order, and the first one that parses
            // wins.
            Regex("(?:https://|klang://)\\S+").findAll(text).forEach { m ->
                // Sentence punctuation belongs to the sentence.
                parse(m.value.trimEnd('.', ',', ')'))?.let { return it }
            }
            val g = "[23456789ABCDEFGHJKLMNPQRSTUVWXYZ]{4}"
            // Only the hyphenated display form is matched, bounded by word boundaries, and any
            // letter case is accepted.
            Regex("\\b$g-$g-$g\\b", RegexOption.IGNORE_CASE).find(text)?.let { return parse(it.value) }
            return null
        }
    }
}

/*
 * Holds a 32-byte room key bound to a tag, used to seal and open strings until wipe zeroes it,
 * after which every operation returns null. A host hands the key to a guest with wrapFor: a fresh
 * X25519 agreement and a KEM encapsulation against the guest's Hello feed admitKey, which seals
 * the base64 room key. On the guest side, unwrap rebuilds the same Admit key from the Admit
 * message and recovers the RoomKey.
 */
package com.drameto.data.together

import com.drameto.data.sync.KeyDerivation
import com.drameto.data.sync.LinkCrypto

import java.security.SecureRandom

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

 class RoomKey(private val raw: ByteArray, private val tag: String) {

    /**
     * Read and written only under the instance lock together with raw; once set it is never
     * cleared.
     */
    private var wiped = false

    // A copy of the key, or null once wiped.
    internal val bytes: ByteArray?
        get() = synchronized(this) {
            if (wiped) null else raw.copyOf()
        }

    /**
     * Runs block on a fresh copy and zeroes that copy afterwards, even if block throws; when
     * wiped, block is never called and the result is null.
     */
    private fun <T> withKey(block: (ByteArray) -> T): T? {
        val k = bytes ?: return null
        try {
            return block(k)
        } finally {
            k.fill(0)
        }
    }

    fun seal(plain: String): String? = withKey { roomSeal(it, tag, plain) }

    fun open(sealed: String): String? = withKey { roomOpen(it, tag, sealed) }

    fun wipe() = synchronized(this) {
        wiped = true
        raw.fill(0)
    }

    class Wrapped(val key: String, val x: String, val ct: String)

    /**
     * Returns null when x or kem is missing, when their decoded lengths are not 32 and 1158, when
     * the key is wiped, or when any step throws.
     */
    fun wrapFor(hello: Msg.Hello): Wrapped? {
        return runCatching {
            // The host contributes its own fresh X25519 key and kemCt
            // for the Admit.
            val guestX = b64d(hello.x ?: return null)?.takeIf { it.size == 32 }
                ?: return null
            val ek = b64d(hello.kem ?: return null)?.takeIf { it.size == LinkCrypto.KEM_PUBLIC_KEY_BYTES }
                ?: return null
            val hostKey = X25519PrivateKeyParameters(rng)
            val hostX = hostKey.generatePublicKey().encoded
            val enc = LinkCrypto.encapsulate(ek)
            val shared = hostKey.x25519(guestX)
            val kemSecret = enc.secret
            // admitKey zeroes shared and the KEM secret, so they must not be used after this line.
            val admitKey = admitKey(shared, kemSecret, guestX, ek, hostX, enc.ciphertext)
            try {
                withKey { k -> Wrapped(roomSeal(admitKey, tag, b64e(k)), b64e(hostX), b64e(enc.ciphertext)) }
            } finally {
                admitKey.fill(0)
            }
        }.getOrNull()
    }

    companion object {
        private val rng = SecureRandom()

        fun random(tag: String): RoomKey {
            val buf = ByteArray(32)
            rng.nextBytes(buf)
            return RoomKey(buf, tag)
        }

        /**
         * Argument order into admitKey must match wrapFor's (guest X, guest KEM key, host X,
         * ciphertext) or the keys differ and roomOpen fails. Returns null on a missing field, a
         * wrong length, a failed open or a decoded key that is not 32 bytes.
         */
        fun unwrap(admit: Msg.Admit, mine: GuestKeys, tag: String): RoomKey? = runCatching {
            // Derive the Admit key from the X25519 and KEM secrets, bound to
            // every handshake public value and kemCt.
            val hostX = b64d(admit.x ?: return null)?.takeIf { it.size == 32 }
                ?: return null
            val kemCt = b64d(admit.ct ?: return null)?.takeIf { it.size == LinkCrypto.KEM_CIPHERTEXT_BYTES }
                ?: return null
            val admitKey = admitKey(
                x25519 = mine.agree(hostX),
                kemSecret = mine.decapsulate(kemCt),
                guestX = mine.x,
                ek = mine.kem,
                hostX = hostX,
                ct = kemCt,
            )
            // admitKey is zeroed whether roomOpen returns or throws, before the null check.
            val plain = try {
                roomOpen(admitKey, tag, admit.key)
            } finally {
                admitKey.fill(0)
            } ?: return null
            RoomKey(b64d(plain)?.takeIf { it.size == 32 } ?: return null, tag)
        }.getOrNull()

        /**
         * The key material is the X25519 secret followed by the KEM secret, and the salt hashes
         * all four public values, so any change to them gives a different key. The x25519,
         * kemSecret and ikm arrays are zeroed on return.
         */
        internal fun admitKey(
            x25519: ByteArray,
            kemSecret: ByteArray,
            guestX: ByteArray,
            ek: ByteArray,
            hostX: ByteArray,
            ct: ByteArray,
        ): ByteArray {
            val ikm = x25519 + kemSecret
            val salt = KeyDerivation.blake2b(guestX + ek + hostX + ct)
            try {
                return KeyDerivation.hkdfBlake2b(ikm, salt, "klang together admit v4")
            } finally {
                listOf(x25519, kemSecret, ikm).forEach { it.fill(0) }
            }
        }
    }
}

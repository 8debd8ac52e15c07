/*
 * Manages the group's epoch keys: content is sealed and opened under the current epoch key, and a
 * leader rotates keys by wrapping a fresh random key to each member. The wrap uses a hybrid X25519
 * plus sntrup761 exchange against each member's announced public pair. Shared state is the current
 * key, the previous key with its grace deadline, the list of wrap pairs and the highest epoch
 * seen. `tidy` runs at the start of `seal`, `open` and `accept`, so expired keys and retired pairs
 * are dropped lazily whenever one of those is called.
 */
package com.drameto.data.connect

import com.drameto.data.sync.Aead
import com.drameto.data.sync.KeyDerivation
import com.drameto.data.sync.LinkCrypto
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKEMExtractor
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKeyGenerationParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKeyPairGenerator
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimePrivateKeyParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimePublicKeyParameters

/**
 * The epoch layer over [ConnectCrypto]. Content travels under an epoch key
 * chosen by a leader, which wraps it to each device under a pairwise key.
 *
 * Each device mints wrap keypairs (X25519 + sntrup761) and announces only the
 * *public* halves; the leader generates the epoch key and wraps it for every
 * member in one step.
 */
class ConnectEpochs(
    private val deviceId: String,
    private val crypto: ConnectCrypto,
    private val now: () -> Long,
) {

    /**
     * One epoch key: its number, the leader device it came from (used by accept's tie-break), and
     * the key bytes, which adopt and tidy zero when the key is dropped.
     */
    private class Key(val n: Long, val from: String, val bytes: ByteArray)

    /**
     * A wrap keypair: the private X25519 and sntrup761 halves that open rotations, plus the
     * encoded public halves that announced publishes and wrapKey hashes into its salt.
     */
    private class PairKeys(
        val x: X25519PrivateKeyParameters,
        val kem: SNTRUPrimePrivateKeyParameters,
        val xPub: ByteArray,
        val kemPub: ByteArray,
    ) {
        // When this pair first opened an epoch key; starts its retirement grace
        // clock. Null while unused.
        var usedAt: Long? = null
    }

    /**
     * The key seal uses; open also accepts previous until previousUntil.
     */
    private var current: Key? = null
    private var previous: Key? = null
    /**
     * Deadline on the now() clock after which tidy zeroes and drops previous; adopt sets it to
     * now() + GRACE_MS.
     */
    private var previousUntil = 0L
    /**
     * Only ever rises; it can exceed number when a rotation was seen but not opened.
     */
    var highest: Long = 0
        private set

    /**
     * Starts with one pair so announced always has a last element; accept appends a new pair each
     * time the newest one is used.
     */
    private val pairs = arrayListOf(newPair())

    /** The epoch we hold. */
    val number: Long? get() = current?.n

    /** The public pair to announce — all a device ever publishes about its keys. */
    val announced: Pair<String, String>
        get() = b64e(pairs.last().xPub) to b64e(pairs.last().kemPub)

    /** A copy of the current epoch key, or null if we hold none. */
    internal fun keyForTest(): ByteArray? = current?.bytes?.copyOf()

    /** Records the highest epoch number seen. */
    fun observe(n: Long) {
        if (n > highest) highest = n
    }

    /** Seals [m] under the current epoch, or null if we hold none yet. */
    fun seal(m: ConnectMessage): String? {
        // tidy runs first so an expired previous key is zeroed, though seal itself only uses
        // current.
        tidy()
        val k = current ?: return null
        val pt = ConnectCrypto.json.encodeToString(m).toByteArray()
        // Wire form is PREFIX, the epoch number, a dot, then Base64 of the AEAD output, e.g. "E7."
        // plus ciphertext for epoch 7; the number is also bound in the AAD, so a relabelled number
        // fails to open.
        return "$PREFIX${k.n}." + b64e(Aead.seal(k.bytes, pt, aad(k.n)))
    }

    // ── Open ──────────────────────────────────────────────────────────────────

    sealed interface Opened {
        data class Content(val m: ConnectMessage) : Opened // epoch-keyed
        data class Control(val m: ConnectMessage) : Opened // pairwise control message
    }

    /**
     * Opens any wire text: an epoch envelope of the current or immediately-previous
     * epoch yields [Opened.Content], a pairwise control message yields
     * [Opened.Control]. Null on anything else, including control messages that
     * arrive under an epoch key.
     */
    fun open(text: String): Opened? {
        tidy()
        if (text.startsWith(PREFIX)) {
            val dot = text.indexOf('.')
            // Reads the text between the prefix and the first dot; with no dot, indexOf gives -1,
            // coerceAtLeast(1) makes the range empty and toLongOrNull yields null.
            val n = text.substring(1, dot.coerceAtLeast(1)).toLongOrNull() ?: return null
            // Only current and, within its grace, previous can open; any other epoch number yields
            // null.
            val k = listOfNotNull(current, previous).firstOrNull { it.n == n } ?: return null
            // Bad Base64, a failed AEAD open (the !! throws on null) and bad JSON are all caught
            // and become null.
            val m = runCatching {
                val sealed = Base64.getDecoder().decode(text.substring(dot + 1))
                val pt = Aead.openV2(k.bytes, sealed, aad(n))!!
                ConnectCrypto.json.decodeFromString<ConnectMessage>(pt.decodeToString())
            }.getOrNull() ?: return null
            // Control messages must travel pairwise; one found inside an epoch envelope is
            // refused.
            if (m.isControl()) return null
            return Opened.Content(m)
        }
        // Text without the prefix goes to ConnectCrypto's pairwise open.
        val m = crypto.open(text) ?: return null
        if (m.isControl()) return Opened.Control(m)
        return null // pairwise but not a control message
    }

    /** Convenience for call sites that do not care about addressing. */
    internal fun openAny(text: String): ConnectMessage? = when (val o = open(text)) {
        is Opened.Control -> o.m
        is Opened.Content -> o.m
        null -> null
    }

    // ── Rotation ──────────────────────────────────────────────────────────────

    /**
     * Starts epoch [n] as leader: wraps a fresh key to each member's announced
     * pair. Members whose keys cannot be decoded or wrapped are skipped.
     */
    fun start(
        n: Long,
        members: Map<String, Pair<String, String>>,
        newId: () -> String,
    ): List<ConnectMessage.Epoch> {
        // One fresh key per rotation, wrapped identically for every member.
        val key = ByteArray(32).also { random.nextBytes(it) }
        // An ephemeral X25519 key for this rotation; its public half goes out as x in every Epoch
        // message.
        val mine = X25519PrivateKeyParameters(random)
        val leaderX = mine.generatePublicKey().encoded
        // runCatching inside mapNotNull drops a member whose keys fail to decode, have the wrong
        // length or fail to wrap, without affecting the others.
        val out = members.mapNotNull { (to, keys) ->
            runCatching {
                val deviceX = b64d(keys.first)
                // A failed require throws, and runCatching turns that into a skipped member.
                require(deviceX.size == 32)
                val ek = b64d(keys.second)
                require(ek.size == LinkCrypto.KEM_PUBLIC_KEY_BYTES)
                val enc = LinkCrypto.encapsulate(ek)
                // The wrap key mixes both secrets, so opening needs both of the member's private
                // keys.
                val mk = wrapKey(
                    x25519(mine, deviceX),
                    enc.secret,
                    leaderX,
                    deviceX,
                    ek,
                    enc.ciphertext,
                )
                // The wrap AAD names epoch, leader and recipient, matching what accept checks for
                // the same n, from and to.
                try {
                    ConnectMessage.Epoch(
                        from = deviceId,
                        id = newId(),
                        sent = now(),
                        n = n,
                        to = to,
                        x = b64e(leaderX),
                        ct = b64e(enc.ciphertext),
                        wrapped = b64e(Aead.seal(mk, key, wrapAad(n, deviceId, to))),
                    )
                } finally {
                    // The wrap key is zeroed even if building the message throws.
                    mk.fill(0)
                }
            }.getOrNull()
        }
        // The leader adopts its own key after wrapping, so it moves to epoch n even if every
        // member was skipped.
        adopt(Key(n, deviceId, key))
        return out
    }

    /** The epoch we already asked to be re-keyed for; repeats wait for the next rotation. */
    private var missedEpoch: Long? = null

    /**
     * Applies a rotation addressed to us and returns the Ack to send back, or
     * null if the epoch is not for us, is not newer than the one held, or needs
     * no answer.
     *
     * Held pairs are tried newest first. Opening with the newest pair mints a
     * fresh pair and acks with its announce; opening with an older pair adopts
     * the key without an Ack. If no pair opens it, one Ack asking for a re-key
     * is sent per epoch.
     */
    fun accept(e: ConnectMessage.Epoch, newId: () -> String): ConnectMessage.Ack? {
        // Runs before any check, so highest also records epochs addressed to others or rejected
        // below.
        observe(e.n)
        if (e.to != deviceId) return null // not ours: wrapped under someone else's pair
        // Same-rank tie-break: adopt only from a strictly greater device id.
        val cur = current
        // E.g. holding epoch 5 from "b", an epoch 5 from "a" is ignored, one from "c" replaces it,
        // and any epoch 4 is ignored.
        if (cur != null && (e.n < cur.n || (e.n == cur.n && e.from <= cur.from))) return null
        tidy()
        // Lengths are checked before any key work; bad Base64 or wrong sizes end with null and no
        // Ack.
        val leaderX = runCatching { b64d(e.x) }.getOrNull()?.takeIf { it.size == 32 } ?: return null
        val ct = runCatching { b64d(e.ct) }.getOrNull()
            ?.takeIf { it.size == LinkCrypto.KEM_CIPHERTEXT_BYTES } ?: return null
        val wrapped = runCatching { b64d(e.wrapped) }.getOrNull() ?: return null
        // A pair that cannot open the wrap, or yields a key that is not 32 bytes, just moves the
        // loop on to the next older pair.
        for (p in pairs.asReversed()) { // newest first
            val key = runCatching {
                val mk = wrapKey(
                    x25519(p.x, leaderX),
                    SNTRUPrimeKEMExtractor(p.kem).extractSecret(ct),
                    leaderX,
                    p.xPub,
                    p.kemPub,
                    ct,
                )
                try {
                    Aead.openV2(mk, wrapped, wrapAad(e.n, e.from, deviceId))
                } finally {
                    mk.fill(0)
                }
            }.getOrNull()?.takeIf { it.size == 32 } ?: continue
            adopt(Key(e.n, e.from, key))
            // Checked before any pair is added, so this reflects the list as it was when the epoch
            // arrived.
            val wasNewest = p === pairs.last()
            // Only the first use is stamped, so tidy retires the pair GRACE_MS after that.
            if (p.usedAt == null) p.usedAt = now()
            // An older pair opened it: the key is adopted, but no pair is minted and no Ack is
            // sent.
            if (!wasNewest) return null
            // Using the newest pair mints its successor, and the Ack carries its public halves so
            // the next rotation targets them.
            pairs.add(newPair())
            val (x, kem) = announced
            return ConnectMessage.Ack(deviceId, newId(), now(), e.n, x, kem)
        }
        val missed = missedEpoch
        // The first failure for an epoch sends missed = true with the current announce; a repeat of
        // that epoch returns null, while a different epoch asks again.
        if (missed == null || e.n != missed) {
            missedEpoch = e.n
            val (x, kem) = announced
            return ConnectMessage.Ack(
                from = deviceId,
                id = newId(),
                sent = now(),
                n = e.n,
                x = x,
                kem = kem,
                missed = true,
            )
        }
        return null // already asked, still undecryptable: wait for the next rotation
    }

    /** Zeroizes all epoch keys and drops the wrap pairs. */
    fun destroy() {
        // Bytes are zeroed before the references are dropped.
        current?.bytes?.fill(0)
        previous?.bytes?.fill(0)
        current = null
        previous = null
        pairs.clear()
    }

    // ── Internals ─────────────────────────────────────────────────────────────

    private fun adopt(k: Key) {
        observe(k.n)
        // The outgoing previous key is zeroed at once, so at most two epochs stay openable.
        previous?.bytes?.fill(0)
        previous = current
        // Each adoption restarts the grace window for the key now in previous; if current was
        // null, previous becomes null.
        previousUntil = now() + GRACE_MS
        current = k
    }

    /**
     * Expiry happens only when seal, open or accept call this, not on a timer.
     */
    private fun tidy() {
        val t = now()
        val prev = previous
        // E.g. adopt at t=100000 sets previousUntil=130000; an open at 129999 still accepts the
        // old epoch, while one at 130000 zeroes it first.
        if (prev != null && t >= previousUntil) {
            prev.bytes.fill(0) // grace over: zeroize the previous epoch key
            previous = null
        }
        // Retire pairs whose grace has run out since first use. The newest pair is
        // always kept as the next wrap target.
        pairs.removeAll { p -> p.usedAt.let { it != null && t - it >= GRACE_MS } && p !== pairs.last() }
    }

    /**
     * open uses this both to refuse these types inside epoch envelopes and to admit only these
     * types pairwise.
     */
    private fun ConnectMessage.isControl() =
        this is ConnectMessage.Hello ||
            this is ConnectMessage.Epoch ||
            this is ConnectMessage.Ack ||
            this is ConnectMessage.Place

    companion object {
        /** How long the previous epoch key and used pairs stay around. */
        const val GRACE_MS = 30_000L

        /**
         * Marks epoch envelopes; any other text is tried as pairwise.
         */
        private const val PREFIX = "E"

        /**
         * Shared by all instances for epoch keys, ephemeral leader keys and new pairs.
         */
        private val random = SecureRandom()

        /**
         * Binds the epoch number into each content seal.
         */
        private fun aad(n: Long) = "klang connect epoch $n"

        private fun wrapAad(n: Long, from: String, to: String) =
            "klang connect epoch key $n $from $to"

        private fun newPair(): PairKeys {
            val x = X25519PrivateKeyParameters(random)
            val kem = SNTRUPrimeKeyPairGenerator().apply {
                init(SNTRUPrimeKeyGenerationParameters(random, SNTRUPrimeParameters.sntrup761))
            }.generateKeyPair()
            return PairKeys(
                x = x,
                kem = kem.private as SNTRUPrimePrivateKeyParameters,
                xPub = x.generatePublicKey().encoded,
                kemPub = (kem.public as SNTRUPrimePublicKeyParameters).encoded,
            )
        }

        /**
         * Derives the pairwise wrap key from the X25519 share and the KEM secret,
         * salted with a hash of both X25519 public keys, the KEM public key and the
         * ciphertext. Zeroizes the secret inputs.
         */
        internal fun wrapKey(
            x25519: ByteArray,
            kemSecret: ByteArray,
            leaderX: ByteArray,
            deviceX: ByteArray,
            ek: ByteArray,
            ct: ByteArray,
        ): ByteArray {
            val ikm = x25519 + kemSecret
            // Both sides must hash leader X, device X, the KEM public key and the ciphertext in
            // this order; start and accept pass them identically, or the derived keys differ.
            val salt = KeyDerivation.blake2b(leaderX + deviceX + ek + ct)
            return try {
                KeyDerivation.hkdfBlake2b(ikm, salt, "klang connect epoch v3")
            } finally {
                // Inputs are zeroed even if derivation throws, so callers must not reuse the
                // x25519 or kemSecret arrays.
                listOf(x25519, kemSecret, ikm).forEach { it.fill(0) }
            }
        }

        private fun x25519(mine: X25519PrivateKeyParameters, peer: ByteArray): ByteArray {
            // Agrees our private key with the peer's 32-byte public key, read from offset 0.
            val agree = X25519Agreement().apply { init(mine) }
            return ByteArray(agree.agreementSize).also {
                agree.calculateAgreement(X25519PublicKeyParameters(peer, 0), it, 0)
            }
        }

        private fun b64e(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
        /**
         * Throws on invalid Base64; every caller wraps it in runCatching.
         */
        private fun b64d(s: String): ByteArray = Base64.getDecoder().decode(s)
    }
}

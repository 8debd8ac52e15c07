/*
 * Both methods add a freshly generated recovery keypair to the roster inside caughtUp, and pair
 * that roster change with a writeJobs call that rewrites the account's wraps. The new private half
 * is zeroed in an inner finally once withRoster returns or throws. An outer finally wipes the
 * derived keys. newRecoveryCode derives its keys from the password and returns the generated code,
 * while protectWithRecoveryPhrase writes with the phrase's own keys.
 */
package com.drameto.data.sync

class KlangAccount : AuthTokens {

    // Generates a new recovery code, registers a fresh recovery keypair in the roster and
    // returns the code. The password and recovery keys are wiped afterwards.
    suspend fun newRecoveryCode(password: CharArray): String {
        val me = stored()
        // Derived before caughtUp from the password and the stored email; the outer finally wipes
        // them even when the roster write throws.
        val keys = passwordKeysNow(password, me.email)
        val code = RecoveryCode.generate()
        val recovery = RecoveryCode.keys(code)
        try {
            caughtUp {
                // Re-read inside caughtUp rather than reusing me, so the wraps written reflect the
                // stored state at this point.
                val current = stored()
                // Fresh keypair: the public half goes into the roster, the private half is
                // wiped once the roster has been written.
                val (pair, private) = KeyBox.newPair()
                try {
                    withRoster(
                        { it.withRecovery(pair) },
                        { png, epoch -> writeJobs(current, keys, current.wraps + recoveryWraps(recovery, current, private), png, epoch) },
                    )
                } finally {
                    private.fill(0)
                }
            }
        } finally {
            keys.wipe()
            recovery.wipe()
        }
        // Reached only if the roster write succeeded; a failure propagates and no code is
        // returned.
        return code
    }

    // Registers a fresh recovery keypair in the roster, using the keys derived from the
    // phrase. The phrase keys are wiped afterwards.
    suspend fun protectWithRecoveryPhrase(phrase: String) {
        val recovery = RecoveryCode.keys(phrase)
        try {
            caughtUp {
                val current = stored()
                val (pair, private) = KeyBox.newPair()
                try {
                    withRoster(
                        { it.withRecovery(pair) },
                        { png, epoch -> writeJobs(
                            current,
                            keys = recovery,
                            wraps = current.wraps + recoveryWraps(recovery, current, private) -
                                recovery.public.wrapFor(current.wraps).keys,
                            identities = emptyMap(),
                            roster = png,
                            rosterEpoch = epoch,
                            removeRecoveryBoxes = listOf(recovery.public),
                        ) },
                    )
                } finally {
                    private.fill(0)
                }
            }
        } finally {
            recovery.wipe()
        }
    }
}

/*
 * Groups signup inputs: email, code, salt, auth key, wrapped keys, recovery auth and device name.
 */
package com.drameto.data.sync

class SignupRequest(
    val email: String,
    val code: String,
    val salt: ByteArray,
    val authKey: ByteArray,
    val wrappedKey: ByteArray,
    val recoveryWrappedKey: ByteArray,
    val recoveryAuth: ByteArray,
    val deviceName: String,
)

/*
 * Defines an exception for rejected passwords that callers can also catch as
 * IllegalArgumentException.
 */
package com.drameto.data.sync

class WeakPassword : IllegalArgumentException("weak password")

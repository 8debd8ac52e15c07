/*
 * A file-private holder of a name with a mutable lastSeen value.
 */
package com.drameto.data.together

private class Member0(val name: String, var lastSeen: Long)

/*
 * Reads, writes and removes the Klang value under a Run registry key by starting reg.exe and
 * parsing what it prints. set and follow write through run, while state and follow parse the
 * stored entry through read, so every call starts a new process. runKey is shared mutable state
 * read on every call, so changing it redirects every later query, add and delete.
 */
package com.drameto.desktop

import java.io.File

/**
 * The "start with Windows" setting. Windows keeps programs in the startup list — the `Run` key
 * under `HKEY_CURRENT_USER` — and this object reads and writes the one entry that starts Klang.
 *
 * Reading and writing go through `reg.exe`, Windows' own registry tool.
 */
object StartWithWindows {
    const val WINDOWS_RUN_KEY = """HKCU\Software\Microsoft\Windows\CurrentVersion\Run"""
    const val VALUE_NAME = "Klang"
    const val MINIMIZED_ARG = "--minimized"

    /** The registry key the startup entry is read from and written to. */
    internal var runKey = WINDOWS_RUN_KEY
    /**
     * Falls back to C:\Windows when SystemRoot is unset; the absolute path makes ProcessBuilder
     * start that exact file.
     */
    internal val reg = File(System.getenv("SystemRoot") ?: """C:\Windows""", "System32\\reg.exe").absolutePath

    /** The jpackage launcher this app runs from, or `null` when there is no such launcher file. */
    val installedExe: String?
        get() = System.getProperty("jpackage.app-path")
            ?.takeIf { File(it).isFile }

    /** The exact startup command for the given [exe]. */
    fun command(exe: String, minimized: Boolean) =
        """"$exe"""" + if (minimized) " $MINIMIZED_ARG" else ""

    /**
     * Registers/overwrites Klang to start with Windows, or — if [on] is false — removes the
     * startup entry entirely.
     */
    fun set(exe: String, on: Boolean, minimized: Boolean) {
        // reg.exe needs the quotes around the path escaped on its command line.
        if (on) run("add", runKey, "/v", VALUE_NAME, "/t", "REG_SZ", "/d", command(exe, minimized).replace("\"", "\\\""), "/f")
        else if (read() != null) run("delete", runKey, "/v", VALUE_NAME, "/f")
    }

    /** Whether the startup entry starts [exe], and whether it starts it minimized. */
    data class State(val on: Boolean, val minimized: Boolean)

    /**
     * Example: for exe C:\K\Klang.exe and a stored "C:\K\Klang.exe" --minimized, the result is
     * on=true, minimized=true; an entry for another path gives on=false, and minimized is then
     * forced false.
     */
    fun state(exe: String): State {
        val value = read() ?: return State(on = false, minimized = false)
        val on = value.startsWith(command(exe, minimized = false), ignoreCase = true) // covers both starting-to-tray and starting-visible
        return State(on, minimized = on && value.contains(MINIMIZED_ARG))
    }

    /**
     * Moves an existing startup entry for another `Klang.exe` over to [exe] when the old file is
     * gone, or when the old one sits in Program Files and [exe] doesn't.
     */
    fun follow(
        exe: String,
        programFiles: String? = System.getenv("ProgramFiles"),
    ) {
        val value = read() ?: return
        // Extract only the program path and ignore "--minimized" for this.
        val registered = value.removePrefix(""""""").substringBefore('"')
        // Nothing to move when the entry already names this exe.
        if (registered.equals(exe, ignoreCase = true)) return
        // Entries for programs with another file name are left alone.
        if (!File(registered).name.equals("Klang.exe", ignoreCase = true)) return

        val isUsable = File(registered).isFile
        val movingIntoProgramFiles = inProgramFiles(programFiles, exe)
        // Example: registered C:\Program Files\Klang\Klang.exe still exists, exe is
        // C:\Apps\Klang.exe and programFiles is C:\Program Files. The old path is inside Program
        // Files and the new one isn't, so the entry is rewritten. The minimized flag is carried
        // over from the old value.
        val shouldRepair = !isUsable || (inProgramFiles(programFiles, registered) && !movingIntoProgramFiles)
        if (shouldRepair) set(exe, on = true, minimized = value.contains(MINIMIZED_ARG))
    }

    /** The command stored in the startup entry, or `null` when there is none. */
    private fun read(): String? {
        // A failing `reg query` means there's no entry, which is an answer, not an error.
        val (code, output) = run("query", runKey, "/v", VALUE_NAME, check = false)
        if (code != 0) return null
        // `reg query` output holds the matching value line, like:
        //     Klang    REG_SZ    "C:\Users\...\Klang.exe" --minimized
        // Only the line that starts with the value name counts.
        val line = output.lineSequence()
            .map(String::trim)
            .firstOrNull { it.startsWith("$VALUE_NAME ") || it.startsWith("$VALUE_NAME\t") }
            ?: return null
        // Keeps everything after REG_SZ, quotes included, for example "C:\K\Klang.exe"
        // --minimized, so state and follow can match the quoted command.
        return line.substringAfter("REG_SZ").trim()
    }

    /** Runs [reg]; returns Pair(exitCode, combined stdout+stderr). With [check] (the default), a non-zero exit code throws instead. */
    private fun run(vararg args: String, check: Boolean = true): Pair<Int, String> {
        // Merging stderr into stdout and reading it to the end before waitFor leaves a single pipe
        // to drain.
        val process = ProcessBuilder(reg, *args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()
        if (check && exitCode != 0) throw IllegalStateException("Windows didn't save the startup setting (${exitCode}): ${output.trim()}")
        return exitCode to output
    }

    /**
     * The trailing backslash stops C:\Program FilesX from matching C:\Program Files; a null
     * programFiles always gives false.
     */
    private fun inProgramFiles(programFiles: String?, path: String) =
        programFiles?.let { path.startsWith("${it.trimEnd('\\')}\\", ignoreCase = true) } == true
}

/*
 * Replaces the standard Windows title bar with one the app draws itself, by swapping the window
 * procedure of a native window through JNA and then answering non-client messages directly.
 * Whether to do this, and which backdrop material to use, are read from a settings file at
 * startup, exposed as StateFlows, and written back on every change. install must succeed first
 * with a real window handle. It stores the handle, the replaced procedure and the callback in
 * shared fields that applyMaterial, minimize, toggleMaximize, startDrag and handle all read, and
 * until then those calls return false or return early. handle intercepts a few messages, passes
 * every other message to the previous procedure, and clears the shared fields on WM_NCDESTROY.
 */
package com.drameto.desktop

import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Draws our own title bar in place of Windows' own frame by subclassing the window proc.
 * The caption buttons are rendered by the app; this object handles the non-client messages,
 * resize edges, dragging and the DWM backdrop material.
 */
object WindowsFrame {

    /**
     * orEmpty turns a missing os.name into an empty string, which gives false here instead of
     * throwing.
     */
    val isWindows: Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)

    /** Only on Windows 11 is the backdrop material drawn behind the content. */
    val isWindows11: Boolean = isWindows && System.getProperty("os.name").orEmpty().contains("11")

    /**
     * The dwm value is passed unchanged as the DWMWA_SYSTEMBACKDROP_TYPE attribute in
     * applyMaterial.
     */
    enum class Material(val label: String, val dwm: Int) {
        OFF("Off", 1),    // DWMSBT_NONE
        MICA("Mica", 2),  // DWMSBT_MAINWINDOW
        ACRYLIC("Acrylic", 3), // DWMSBT_TRANSIENTWINDOW
    }

    /** Sealed settings file holding the frame choice and the material. */
    private val file = File(System.getProperty("user.home"), ".klang/window.json")

    /** The saved settings, or an empty object when the file is missing or unreadable. */
    private fun saved(): JSONObject =
        runCatching { JSONObject(file.readSealedText()) }.getOrDefault(JSONObject())

    /**
     * A missing or unreadable file gives true, so the app draws its own frame by default.
     */
    private val _ownFrame = MutableStateFlow(saved().optBoolean("ownFrame", true))
    val ownFrame: StateFlow<Boolean> = _ownFrame.asStateFlow()

    /**
     * A missing key falls back to "MICA", and a stored name that matches no constant makes valueOf
     * throw, which also ends in MICA.
     */
    private val _material = MutableStateFlow(
        runCatching { WindowsFrame.Material.valueOf(saved().optString("material", "MICA")) }
            .getOrDefault(WindowsFrame.Material.MICA),
    )
    val material: StateFlow<Material> = _material.asStateFlow()

    /** The material DWM actually accepted, as opposed to the one asked for. [applyMaterial]
     *  sets it from the result of the backdrop call; OFF until a window is installed. */
    private val _activeMaterial = MutableStateFlow(Material.OFF)
    val activeMaterial: StateFlow<Material> = _activeMaterial.asStateFlow()

    /** Whether we draw the frame ourselves: Windows, own frame chosen, 64-bit JNA and user32 loaded. */
    val drawn: Boolean by lazy { isWindows && _ownFrame.value && Native.POINTER_SIZE == 8 && api != null }

    /** Whether DWM composites a backdrop behind the client area. */
    val transparent: Boolean by lazy { drawn && isWindows11 }

    /**
     * wParam and lParam are 64-bit Longs here, matching pointer-sized WPARAM and LPARAM, which is
     * why drawn requires an 8-byte POINTER_SIZE.
     */
    fun interface WndProc : Callback {
        fun callback(hWnd: Pointer, msg: Int, wParam: Long, lParam: Long): Long
    }

    /**
     * JNA binds each method by name to the user32 export. The SetWindowLongPtrW overload that
     * takes a callback returns the old procedure pointer, and the overload that takes a Long sets
     * plain values such as the style.
     */
    interface User32 : Library {
        fun SetWindowLongPtrW(hWnd: Pointer, index: Int, proc: WndProc): Pointer?
        fun SetWindowLongPtrW(hWnd: Pointer, index: Int, value: Long): Long
        fun GetWindowLongPtrW(hWnd: Pointer, index: Int): Long
        fun CallWindowProcW(proc: Pointer, hWnd: Pointer, msg: Int, wParam: Long, lParam: Long): Long
        fun DefWindowProcW(hWnd: Pointer, msg: Int, wParam: Long, lParam: Long): Long
        fun PostMessageW(hWnd: Pointer, msg: Int, wParam: Long, lParam: Long): Boolean
        fun SendMessageW(hWnd: Pointer, msg: Int, wParam: Long, lParam: Long): Long
        fun SetWindowPos(hWnd: Pointer, after: Pointer?, x: Int, y: Int, cx: Int, cy: Int, flags: Int): Boolean
        fun IsZoomed(hWnd: Pointer): Boolean
        /**
         * The rect arrays hold left, top, right, bottom; the point arrays hold x, y.
         */
        fun GetWindowRect(hWnd: Pointer, rect: IntArray): Boolean
        fun GetClientRect(hWnd: Pointer, rect: IntArray): Boolean
        fun GetDpiForWindow(hWnd: Pointer): Int
        fun GetSystemMetrics(index: Int): Int
        fun GetSystemMetricsForDpi(index: Int, dpi: Int): Int
        fun MonitorFromWindow(hWnd: Pointer, flags: Int): Pointer?
        fun GetMonitorInfoW(monitor: Pointer, info: IntArray): Boolean
        fun GetAsyncKeyState(key: Int): Short
        fun ReleaseCapture(): Boolean
        fun GetCursorPos(point: IntArray): Boolean
        fun ScreenToClient(hWnd: Pointer, point: IntArray): Boolean
    }

    /**
     * Both calls return an HRESULT, where a negative value means failure. Margins are ordered
     * left, right, top, bottom.
     */
    interface Dwm : Library {
        fun DwmSetWindowAttribute(hWnd: Pointer, attribute: Int, value: IntArray, size: Int): Int
        fun DwmExtendFrameIntoClientArea(hWnd: Pointer, margins: IntArray): Int
    }

    /** Loaded native libraries: user32 is required, dwmapi is optional. */
    class Api(val user: User32, val dwm: Dwm?)

    /**
     * hwnd and previous are set together in install and cleared together on WM_NCDESTROY; a
     * non-null previous marks this window as installed.
     */
    private var hwnd: Pointer? = null
    /** Kept reachable so JNA does not release the callback while the window still uses it. */
    private var proc: WndProc? = null
    private var previous: Pointer? = null

    /**
     * Stays null off Windows or when user32 fails to load, and drawn then turns false.
     */
    internal val api: Api? by lazy {
        if (!isWindows) return@lazy null
        runCatching {
            val user = Native.load("user32", User32::class.java)
            // dwmapi is loaded separately so that its absence only disables the material.
            val dwm = runCatching { Native.load("dwmapi", Dwm::class.java) }.getOrNull()
            Api(user, dwm)
        }.onFailure {
            System.err.println("Klang: JNA unavailable, keeping Windows' own title bar: $it")
        }.getOrNull()
    }

    @Volatile
    private var lastDark: Boolean = true

    /**
     * The value is saved and published, but drawn is a lazy value fixed at its first read, so once
     * drawn has been evaluated this choice only takes effect on a later run.
     */
    fun setOwnFrame(on: Boolean) {
        _ownFrame.value = on
        save()
    }

    /**
     * When no window is installed yet, applyMaterial only records the dark flag.
     */
    fun setMaterial(m: Material, dark: Boolean): Unit {
        _material.value = m; save(); applyMaterial(dark)
    }

    /**
     * Both settings are rewritten together. runCatching swallows any failure, so the in-memory
     * flows keep the new values even if they were not persisted.
     */
    private fun save() = runCatching {
        file.parentFile.mkdirs()
        file.writeSealedText(JSONObject().put("ownFrame", _ownFrame.value).put("material", _material.value.name).toString())
    }

    /** Sets the reported material directly, without touching a window. */
    internal fun pretendMaterial(m: Material) { _activeMaterial.value = m }

    /**
     * Returns true when the procedure was installed now or earlier on the same handle. A null old
     * procedure returns false before any shared field is touched.
     */
    fun install(windowHandle: Long): Boolean {
        if (!drawn || windowHandle == 0L) return false
        val u = api?.user ?: return false
        val d = api?.dwm
        return runCatching {
            val w = Pointer(windowHandle)
            if (hwnd == w && previous != null) return true  // already installed on this window
            val cb = WndProc { hwnd, msg, wParam, lParam -> handle(hwnd, msg, wParam, lParam) }
            // The old procedure is kept so that every message handle does not consume can still
            // reach it.
            val old = u.SetWindowLongPtrW(w, GWLP_WNDPROC, cb) ?: return false
            proc = cb; previous = old; hwnd = w
            // Drop WS_POPUP and keep a normal captioned, resizable window style.
            val style = u.GetWindowLongPtrW(w, GWL_STYLE) and WS_POPUP.inv() or WS_CAPTION or WS_SYSMENU or WS_THICKFRAME or WS_MINIMIZEBOX or WS_MAXIMIZEBOX
            // Infix and/or evaluate left to right, so the style first loses WS_POPUP and then
            // gains the caption, system menu, sizing frame and min/max box bits.
            u.SetWindowLongPtrW(w, GWL_STYLE, style)
            // When dwmapi failed to load, d is null and the corner and shadow calls are skipped.
            d?.DwmSetWindowAttribute(w, DWMWA_WINDOW_CORNER_PREFERENCE, intArrayOf(DWMWCP_ROUND), 4)
            // A one-pixel margin keeps the DWM shadow.
            d?.DwmExtendFrameIntoClientArea(w, intArrayOf(1, 1, 1, 1))
            // Make Windows recalculate the non-client area with the new proc.
            u.SetWindowPos(w, null, 0, 0, 0, 0,
                SWP_FRAMECHANGED or SWP_NOMOVE or SWP_NOSIZE or SWP_NOZORDER or SWP_NOACTIVATE)
            // Uses the dark flag from the most recent applyMaterial call, or true if there was
            // none.
            applyMaterial(lastDark)
        }.onFailure { System.err.println("Klang: own window frame not installed: $it") }
        .isSuccess
    }

    /**
     * With no window or no dwmapi, only lastDark changes and activeMaterial keeps its old value.
     * Example: wanted MICA and an HRESULT of 0 gives backdrop true, full-window margins and MICA;
     * a negative HRESULT, a wanted OFF, or a thrown exception all report OFF.
     */
    fun applyMaterial(dark: Boolean): Unit {
        lastDark = dark
        val w = hwnd ?: return
        val d = api?.dwm ?: return
        if (!transparent) {
            // The window cannot draw a backdrop, whatever was chosen.
            _activeMaterial.value = Material.OFF
            return
        }
        val wanted = _material.value
        _activeMaterial.value = runCatching {
            // The result of the dark-mode call is not checked.
            d.DwmSetWindowAttribute(w, DWMWA_USE_IMMERSIVE_DARK_MODE, intArrayOf(if (dark) 1 else 0), 4)
            // Report the material only if DWM accepted it.
            val took = d.DwmSetWindowAttribute(w, DWMWA_SYSTEMBACKDROP_TYPE, intArrayOf(wanted.dwm), 4) >= 0
            val backdrop = took && wanted != Material.OFF
            // Margins of -1 extend the frame over the whole client area so the backdrop shows
            // through; 1 restores the thin shadow margin set in install.
            val margins = if (backdrop) intArrayOf(-1, -1, -1, -1) else intArrayOf(1, 1, 1, 1)
            d.DwmExtendFrameIntoClientArea(w, margins)
            if (backdrop) wanted else Material.OFF
        }.getOrDefault(Material.OFF)
    }

    /**
     * Posting is asynchronous, so true only means the message was queued.
     */
    fun minimize(): Boolean = command(SC_MINIMIZE)

    /** Restores when the window is maximized according to IsZoomed, maximizes otherwise. */
    fun toggleMaximize(): Boolean {
        val w = hwnd ?: return false
        // If the IsZoomed call fails, the window is treated as not maximized and gets maximized.
        val zoomed = runCatching { api!!.user.IsZoomed(w) }.getOrDefault(false)
        return command(if (zoomed) SC_RESTORE else SC_MAXIMIZE)
    }

    /** Asks the window proc to start a system move loop; handled in [handle]. */
    fun startDrag(): Boolean {
        val w = hwnd ?: return false
        // Posting makes the drag start later inside handle, on the window's own message thread.
        return runCatching { api!!.user.PostMessageW(w, WM_KLANG_DRAG, 0, 0) }.getOrDefault(false)
    }

    private fun command(sc: Long): Boolean {
        val w = hwnd ?: return false
        return runCatching { api!!.user.PostMessageW(w, WM_SYSCOMMAND, sc, 0) }.getOrDefault(false)
    }

    /**
     * WM_NCDESTROY is checked first so that the fields are cleared before anything else runs.
     */
    private fun handle(hwnd: Pointer, msg: Int, wParam: Long, lParam: Long): Long {
        val u = api!!.user
        when (msg) {
            WM_NCDESTROY -> {
                // Forget the window; `proc` stays referenced in case a call is still in flight.
                val old = previous; hwnd.let { this.hwnd = null }; previous = null
                // The destroy message still reaches the old procedure so it can do its own
                // cleanup.
                return if (old != null) u.CallWindowProcW(old, hwnd, msg, wParam, lParam) else u.DefWindowProcW(hwnd, msg, wParam, lParam)
            }
        }
        when (msg) {
            // With a non-zero wParam, lParam points at NCCALCSIZE_PARAMS, whose first RECT is the
            // proposed window rectangle. Returning 0 leaves that rectangle as the client area. A
            // zero wParam falls through to the previous procedure.
            WM_NCCALCSIZE -> {
                // Returning 0 makes the whole window client area.
                if (wParam != 0L) {
                    if (u.IsZoomed(hwnd)) {
                        // A maximized window would overhang the screen; clip it to the work area.
                        workArea(hwnd)?.let { a -> Pointer(lParam).write(0, a, 0, 4) }
                    }
                    return 0
                }
            }
            // Any position that is not on an edge, and every position on a maximized window, is
            // hit-tested by the previous procedure.
            WM_NCHITTEST -> {
                // Resize edges only while not maximized.
                if (!u.IsZoomed(hwnd)) edge(hwnd, lParam)?.let { return it }
            }
            WM_KLANG_DRAG -> {
                // Only drag while the primary button is still held.
                val swap = u.GetSystemMetrics(SM_SWAPBUTTON) != 0
                // The high bit 0x8000 means the key is down right now. With the buttons swapped,
                // the primary button is VK_RBUTTON.
                if (u.GetAsyncKeyState(if (swap) VK_RBUTTON else VK_LBUTTON).toInt() and 0x8000 == 0) return 0
                u.ReleaseCapture()
                // SC_DRAGMOVE goes to DefWindowProcW directly, bypassing the previous procedure,
                // and the call returns once the modal move loop ends.
                u.DefWindowProcW(hwnd, WM_SYSCOMMAND, SC_DRAGMOVE, 0)
                // The move loop swallows the button release; post one so the content sees it.
                val pt = IntArray(2)
                if (u.GetCursorPos(pt) && u.ScreenToClient(hwnd, pt)) {
                    // x is packed into the low 16 bits and y into the high 16 bits, so (10, 20)
                    // becomes 0x0014000A; negative values are kept as their 16-bit two's
                    // complement.
                    u.PostMessageW(hwnd, WM_LBUTTONUP, 0,
                        (pt[0].toLong() and 0xFFFF) or ((pt[1].toLong() and 0xFFFF) shl 16))
                }
                return 0
            }
        }
        // Once the window has been forgotten, messages go to the default procedure.
        val prev = previous ?: return u.DefWindowProcW(hwnd, msg, wParam, lParam)
        return u.CallWindowProcW(prev, hwnd, msg, wParam, lParam)
    }

    /** The HT* resize code for the cursor position, or null when it is not on an edge. */
    private fun edge(hwnd: Pointer, lParam: Long): Long? {
        val u = api!!.user
        // Going through Short sign-extends the word, so a screen x of 0xFFF6 on a monitor left of
        // the primary becomes -10.
        val x = (lParam and 0xFFFF).toInt().toShort().toInt()
        val y = ((lParam shr 16) and 0xFFFF).toInt().toShort().toInt()
        val r = IntArray(4)
        if (!u.GetWindowRect(hwnd, r)) return null
        val bx = border(hwnd, horizontal = true)
        val by = border(hwnd, horizontal = false)
        // Example: with a left of 100 and a bx of 8, x from 100 to 107 counts as the left edge;
        // with a right of 900, x from 892 upward counts as the right edge.
        val left = x < r[0] + bx; val right = x >= r[2] - bx
        val top = y < r[1] + by; val bottom = y >= r[3] - by
        return when {
            // Corners are tested first so that a point on two edges gets the diagonal code.
            top && left -> HTTOPLEFT;     top && right -> HTTOPRIGHT
            bottom && left -> HTBOTTOMLEFT; bottom && right -> HTBOTTOMRIGHT
            left -> HTLEFT;               right -> HTRIGHT
            top -> HTTOP;                 bottom -> HTBOTTOM
            else -> null
        }
    }

    /** Resize border width: frame plus padded border, per-DPI when available. */
    private fun border(hwnd: Pointer, horizontal: Boolean): Int {
        val u = api!!.user
        return runCatching {
            // If a per-DPI function is missing, JNA throws when it is called, and getOrElse falls
            // back to the system-DPI metrics.
            val dpi = u.GetDpiForWindow(hwnd)
            u.GetSystemMetricsForDpi(if (horizontal) SM_CXFRAME else SM_CYFRAME, dpi) +
                u.GetSystemMetricsForDpi(SM_CXPADDEDBORDER, dpi)
        }.getOrElse { u.GetSystemMetrics(if (horizontal) SM_CXFRAME else SM_CYFRAME) + u.GetSystemMetrics(SM_CXPADDEDBORDER) }
    }

    private fun workArea(hwnd: Pointer): IntArray? {
        val u = api!!.user
        val mon = u.MonitorFromWindow(hwnd, MONITOR_DEFAULTTONEAREST) ?: return null
        // MONITORINFO is 40 bytes: cbSize, rcMonitor, rcWork, dwFlags.
        val info = IntArray(10).also { it[0] = 40 }
        if (!u.GetMonitorInfoW(mon, info)) return null
        // As ints, MONITORINFO holds cbSize at 0, rcMonitor at 1 to 4, rcWork at 5 to 8 and
        // dwFlags at 9, so this returns the work area as left, top, right, bottom.
        return info.copyOfRange(5, 9)
    }

    const val GWLP_WNDPROC = -4
    const val GWL_STYLE = -16

    /**
     * The style bits are Longs so they combine with the 64-bit value from GetWindowLongPtrW, and
     * inv() clears only the popup bit.
     */
    const val WS_POPUP = 0x80000000L
    const val WS_CAPTION = 0x00C00000L
    const val WS_SYSMENU = 0x00080000L
    const val WS_THICKFRAME = 0x00040000L
    const val WS_MINIMIZEBOX = 0x00020000L
    const val WS_MAXIMIZEBOX = 0x00010000L
    private const val SWP_NOSIZE = 0x0001
    private const val SWP_NOMOVE = 0x0002
    private const val SWP_NOZORDER = 0x0004
    private const val SWP_NOACTIVATE = 0x0010
    private const val SWP_FRAMECHANGED = 0x0020
    const val WM_NCHITTEST = 0x0084
    private const val WM_NCCALCSIZE = 0x0083
    private const val WM_NCDESTROY = 0x0082
    private const val WM_SYSCOMMAND = 0x0112
    private const val WM_LBUTTONUP = 0x0202
    /** Private message (WM_APP range) that starts a window drag. */
    private const val WM_KLANG_DRAG = 0x8042
    private const val SC_MINIMIZE = 0xF020L
    private const val SC_MAXIMIZE = 0xF030L
    private const val SC_RESTORE = 0xF120L
    private const val SC_DRAGMOVE = 0xF012L
    /**
     * The HT codes are the values returned from WM_NCHITTEST to tell Windows which part of the
     * window is under the cursor.
     */
    const val HTCLIENT = 1L
    const val HTLEFT = 10L; const val HTRIGHT = 11L; const val HTTOP = 12L; const val HTTOPLEFT = 13L
    const val HTTOPRIGHT = 14L; const val HTBOTTOM = 15L
    const val HTBOTTOMLEFT = 16L; const val HTBOTTOMRIGHT = 17L
    private const val SM_CXFRAME = 32
    private const val SM_CYFRAME = 33
    private const val SM_SWAPBUTTON = 23
    private const val SM_CXPADDEDBORDER = 92
    private const val VK_LBUTTON = 0x01
    private const val VK_RBUTTON = 0x02
    private const val MONITOR_DEFAULTTONEAREST = 2
    /**
     * These are the standard DWM attribute identifiers passed to DwmSetWindowAttribute, each with
     * a 4-byte int value.
     */
    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20
    private const val DWMWA_WINDOW_CORNER_PREFERENCE = 33
    private const val DWMWA_SYSTEMBACKDROP_TYPE = 38
    private const val DWMWCP_ROUND = 2

}

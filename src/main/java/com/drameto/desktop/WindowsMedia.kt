/*
 * Shows the app's current song in Windows' system media transport controls by calling WinRT
 * objects through raw vtable slots with JNA. attach gets the controls for a window handle, enables
 * the buttons, keeps the display updater and registers a hand-built Handler COM object whose
 * presses become player actions on the EDT. update pushes the playback status, next/previous
 * availability, title, artist, album and thumbnail, and detach unregisters and releases it all.
 * Every WinRT call goes through onWorker on one daemon thread that initializes the runtime once,
 * and the public entry points are synchronized on the object. follow drives attach, update and
 * detach from the media controls preference and the player's flows.
 */
package com.drameto.desktop

import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.play.PlayQueue
import com.drameto.desktop.play.RoomControls
import com.sun.jna.Callback
import com.sun.jna.CallbackReference
import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.awt.EventQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

/**
 * Klang's song in Windows' system media transport controls: the media keys and the overlay.
 * WinRT is reached through JNA, with the vtable slots called by index.
 */
object WindowsMedia {
    // Interface IDs of the WinRT interfaces used here.
    private val IID_INTEROP = Guid.GUID("{ddb0472d-c911-4a1f-86d9-dc3d71a95f5a}")
    /**
     * Passed to GetForWindow, so the returned controls pointer already has this interface.
     */
    private val IID_SMTC = Guid.GUID("{99fa3ff4-1742-42a6-902e-087d41f965ec}")
    private val IID_MUSIC2 = Guid.GUID("{00368462-97d3-44b9-b00f-008afcefaf18}")
    private val IID_STREAM_REF_STATICS = Guid.GUID("{857309dc-3fbf-4e7d-986f-ef3b1a07a964}")
    private val IID_URI_FACTORY = Guid.GUID("{44a9796f-723e-4fdf-a218-033e75b0c084}")
    /**
     * Answered by Handler's QueryInterface, together with IID_UNKNOWN and IID_AGILE.
     */
    private val IID_BUTTON_HANDLER = Guid.GUID("{0557e996-7b23-5bae-aa81-ea0d671143a4}")
    private val IID_UNKNOWN = Guid.GUID("{00000000-0000-0000-c000-000000000046}")

    /**
     * The button handler answers to this interface too, so it counts as agile.
     */
    private val IID_AGILE = Guid.GUID("{94ea2b94-e9cc-49e0-c0ff-ee64ca8f5b90}")

    // Vtable slots of the methods called below.

    private const val RELEASE = 2
    /**
     * Slots 0 and 2 are the same on every COM interface, so release and QueryInterface work on any
     * pointer here.
     */
    private const val QUERY_INTERFACE = 0

    /**
     * Slots count from the start of each interface's own vtable, so one number names different
     * methods on different objects: 7 is put_PlaybackStatus on the controls but put_Type on the
     * updater.
     */
    private const val INTEROP_GET_FOR_WINDOW = 6

    private const val SMTC_PUT_PLAYBACK_STATUS = 7
    private const val SMTC_GET_DISPLAY_UPDATER = 8
    private const val SMTC_PUT_IS_ENABLED = 11
    private const val SMTC_PUT_IS_PLAY_ENABLED = 13
    private const val SMTC_PUT_IS_PAUSE_ENABLED = 17
    private const val SMTC_PUT_IS_PREVIOUS_ENABLED = 25
    private const val SMTC_PUT_IS_NEXT_ENABLED = 27
    private const val SMTC_ADD_BUTTON_PRESSED = 32
    private const val SMTC_REMOVE_BUTTON_PRESSED = 33

    private const val UPDATER_PUT_TYPE = 7
    private const val UPDATER_PUT_THUMBNAIL = 11
    private const val UPDATER_GET_MUSIC = 12
    private const val UPDATER_CLEAR_ALL = 16
    private const val UPDATER_UPDATE = 17

    private const val MUSIC_PUT_TITLE = 7
    private const val MUSIC_PUT_ARTIST = 11
    private const val MUSIC2_PUT_ALBUM_TITLE = 7

    // get_Button on the ButtonPressed event args.
    private const val ARGS_GET_BUTTON = 6

    private const val STREAM_REF_CREATE_FROM_URI = 7
    private const val URI_CREATE = 6

    private const val STATUS_STOPPED = 2
    private const val STATUS_PLAYING = 3
    private const val STATUS_PAUSED = 4

    private const val TYPE_MUSIC = 1

    /**
     * RoInitialize type for a multithreaded apartment.
     */
    private const val RO_INIT_MULTITHREADED = 1

    // The thread was already initialized in a different apartment mode.
    private const val RPC_E_CHANGED_MODE = -2147417850

    /**
     * The combase.dll functions used here.
     **/
    private interface Combase : Library {
        fun RoInitialize(type: Int): Int
        fun RoGetActivationFactory(classId: Pointer, iid: Guid.GUID, factory: PointerByReference): Int
        fun WindowsCreateString(source: WString, length: Int, string: PointerByReference): Int
        fun WindowsDeleteString(string: Pointer): Int
    }

    /**
     * Null where combase.dll can't be loaded.
     */
    private val combase by lazy {
        // A load failure is swallowed here, so attach can report it through fail instead of
        // throwing.
        runCatching { Native.load("combase", Combase::class.java) }.getOrNull()
    }

    /**
     * HRESULTs are signed: any negative value is a failure, while zero and positive success codes
     * pass.
     */
    private fun check(hr: Int, what: String) {
        if (hr < 0) throw HResultException(what, hr)
    }

    /**
     * The code prints as eight hex digits of its unsigned form, so E_NOINTERFACE (-2147467262)
     * shows as 0x80004002.
     */
    private class HResultException(what: String, hr: Int) :
        Exception("$what failed: 0x%08X".format(hr))

    private fun call(obj: Pointer, index: Int, vararg args: Any?): Int {
        /**
         * Reads the vtable pointer stored at the object's address, then the function pointer in
         * slot index; RELEASE (2) with 8-byte pointers is read at byte offset 16.
         */
        val function = Function.getFunction(obj.getPointer(0).getPointer(index * Native.POINTER_SIZE.toLong()))
        // COM methods get the object itself as their first argument.
        val all = arrayOf<Any?>(obj, *args)
        /**
         * Every method used here returns an HRESULT, so the result is read as an Int, and
         * out-parameters travel as JNA by-reference objects in args.
         */
        return function.invokeInt(all)
    }

    private fun release(obj: Pointer?) {
        // Null-tolerant and silent, so cleanup in finally blocks never hides the first exception;
        // the returned count is ignored.
        if (obj != null) runCatching { call(obj, RELEASE) }
    }

    private inline fun <T> withHString(text: String, block: (Pointer?) -> T): T {
        val com = combase ?: error("combase isn't there")
        // An empty string goes to block as a null HSTRING with nothing allocated, so nothing needs
        // deleting.
        if (text.isEmpty()) return block(null)
        val out = PointerByReference()
        // The length is in UTF-16 units, which is what Kotlin's String.length counts.
        check(com.WindowsCreateString(WString(text), text.length, out), "WindowsCreateString")
        return try {
            block(out.value)
        } finally {
            com.WindowsDeleteString(out.value)
        }
    }

    /**
     * Returns an owned activation factory for the runtime class, which the caller must release.
     */
    private fun factory(className: String, iid: Guid.GUID): Pointer {
        val com = combase ?: error("combase isn't there")
        return withHString(className) { name ->
            val out = PointerByReference()
            // Every call site passes a non-empty class name, so the HSTRING is non-null here.
            check(com.RoGetActivationFactory(name!!, iid, out), "RoGetActivationFactory($className)")
            out.value
        }
    }

    /**
     * All WinRT calls and releases run on this one thread.
     */
    private val worker: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "windows-media").apply { isDaemon = true } }

    /**
     * Blocks the caller until block finishes on the worker; a failure in block or RoInitialize
     * surfaces as ExecutionException and a run past 10 seconds as TimeoutException, both caught by
     * the callers.
     */
    private fun onWorker(block: () -> Unit) {
        worker.submit<Unit> {
            // initialized is only read and written on the worker thread, so the one-time
            // RoInitialize needs no lock.
            if (!initialized) {
                val com = combase ?: error("combase isn't there")
                val hr = com.RoInitialize(RO_INIT_MULTITHREADED)
                // RPC_E_CHANGED_MODE: the thread is already initialized in another mode, which is usable.
                if (hr < 0 && hr != RPC_E_CHANGED_MODE) check(hr, "RoInitialize")
                // Set only after a usable init, so a failing RoInitialize is tried again on the
                // next call.
                initialized = true
            }
            block()
        }.get(10, TimeUnit.SECONDS)
    }

    private var initialized = false

    /**
     * Filled by attach and cleared by detach, and only touched inside onWorker blocks.
     */
    private var smtc: Pointer? = null
    private var updater: Pointer? = null
    /**
     * Holding the Handler keeps its vtable memory and callback objects reachable while Windows may
     * still call into them.
     */
    private var handler: Handler? = null
    /**
     * Registration token from add_ButtonPressed, which detach hands to remove_ButtonPressed.
     */
    private var token = 0L

    /**
     * Written only in the synchronized attach and detach; volatile so other threads reading it see
     * the change.
     */
    @Volatile
    var attached = false
        private set

    /**
     * Maps a `SystemMediaTransportControlsButton` value to an action.
     */
    fun buttonAction(code: Int): MediaAction? = when (code) {
        // Codes 0 and 1 both toggle, so either press flips the current state; unlisted codes give
        // null and are dropped.
        0, 1 -> MediaAction.TOGGLE
        2 -> MediaAction.PAUSE
        6 -> MediaAction.NEXT
        7 -> MediaAction.PREVIOUS
        else -> null
    }

    /**
     * Called on the worker thread when a button is pressed, so the action itself runs on the EDT.
     */
    internal var onAction: (MediaAction) -> Unit = { action ->
        EventQueue.invokeLater {
            when (action) {
                MediaAction.TOGGLE -> RoomControls.toggle()
                // PAUSE acts only while playing, so a pause press while already paused doesn't
                // start playback.
                MediaAction.PAUSE -> if (Player.playing.value) RoomControls.toggle()
                MediaAction.NEXT -> RoomControls.next()
                MediaAction.PREVIOUS -> RoomControls.previous()
            }
        }
    }

    /**
     * Idempotent: returns true at once when attached, and any failure returns false after fail
     * reports it.
     */
    @Synchronized
    fun attach(hwnd: Long): Boolean {
        if (attached) return true
        if (!System.getProperty("os.name").startsWith("Windows") || combase == null) {
            return fail("not on Windows")
        }
        return try {
            onWorker {
                // The interop factory is needed only for GetForWindow and is released right after
                // it, success or not.
                val interop = factory("Windows.Media.SystemMediaTransportControls", IID_INTEROP)
                val controls = try {
                    val out = PointerByReference()
                    check(call(interop, INTEROP_GET_FOR_WINDOW, Pointer(hwnd), IID_SMTC, out), "GetForWindow")
                    out.value
                } finally {
                    release(interop)
                }
                val up = PointerByReference()
                try {
                    check(call(controls, SMTC_PUT_IS_ENABLED, 1), "put_IsEnabled")
                    check(call(controls, SMTC_PUT_IS_PLAY_ENABLED, 1), "put_IsPlayEnabled")
                    check(call(controls, SMTC_PUT_IS_PAUSE_ENABLED, 1), "put_IsPauseEnabled")
                    check(call(controls, SMTC_PUT_IS_NEXT_ENABLED, 1), "put_IsNextEnabled")
                    check(call(controls, SMTC_PUT_IS_PREVIOUS_ENABLED, 1), "put_IsPreviousEnabled")

                    check(call(controls, SMTC_GET_DISPLAY_UPDATER, up), "get_DisplayUpdater")
                    check(call(up.value, UPDATER_PUT_TYPE, TYPE_MUSIC), "put_Type")

                    // The handler's callback maps the code through buttonAction and passes any
                    // action to onAction.
                    val h = Handler { code -> buttonAction(code)?.let(onAction) }
                    val t = LongByReference()
                    check(call(controls, SMTC_ADD_BUTTON_PRESSED, h.obj, t), "add_ButtonPressed")
                    // The fields are set only after every call above succeeded.
                    smtc = controls
                    updater = up.value
                    handler = h
                    token = t.value
                } catch (e: Exception) {
                    // Setup failed partway: give the updater and the controls back.
                    release(up.value)
                    release(controls)
                    throw e
                }
            }
            // Reached only when onWorker returned normally, so attached means smtc and updater are
            // set.
            attached = true
            true
        } catch (e: Throwable) {
            // Worker failures arrive wrapped in ExecutionException, whose message carries the
            // cause's text.
            fail(e.message ?: e.toString())
        }
    }

    /**
     * told limits the report to one line per run, so later failed attach attempts stay quiet.
     */
    private var told = false
    /**
     * Always returns false, so callers can return its result directly.
     */
    private fun fail(why: String): Boolean {
        if (!told) {
            told = true
            System.err.println("WindowsMedia: media keys and the overlay are off: $why")
        }
        return false
    }

    /**
     * Shows the song, its playing state and which of next/previous are available.
     */
    @Synchronized
    fun update(song: Song?, playing: Boolean, canNext: Boolean, canPrevious: Boolean) {
        // Ignored before attach and after detach.
        if (!attached) return
        try {
            onWorker {
                val controls = smtc ?: return@onWorker
                val up = updater ?: return@onWorker

                // Stopped when there is no song.
                check(
                    call(controls, SMTC_PUT_PLAYBACK_STATUS, if (song == null) STATUS_STOPPED else if (playing) STATUS_PLAYING else STATUS_PAUSED),
                    "put_PlaybackStatus"
                )
                // Next and previous depend on the song, so they are set on every update.
                check(call(controls, SMTC_PUT_IS_NEXT_ENABLED, if (canNext) 1 else 0), "put_IsNextEnabled")
                check(call(controls, SMTC_PUT_IS_PREVIOUS_ENABLED, if (canPrevious) 1 else 0), "put_IsPreviousEnabled")

                // With no song, the display is emptied rather than given blank fields.
                if (song == null) {
                    check(call(up, UPDATER_CLEAR_ALL), "ClearAll")
                    // Set the music type again after clearing.
                    check(call(up, UPDATER_PUT_TYPE, TYPE_MUSIC), "put_Type")
                } else {
                    val music = PointerByReference()
                    // get_MusicProperties hands back an owned reference, released in the finally
                    // below once the fields are set.
                    check(call(up, UPDATER_GET_MUSIC, music), "get_MusicProperties")
                    try {
                        // An empty title or artist goes through as a null HSTRING.
                        withHString(song.title) { text -> check(call(music.value, MUSIC_PUT_TITLE, text), "put_Title") }
                        withHString(song.artist) { text -> check(call(music.value, MUSIC_PUT_ARTIST, text), "put_Artist") }

                        // The album title is on the second music properties interface.
                        val two = PointerByReference()
                        // Slot 0 is QueryInterface; its HRESULT is tested here rather than passed
                        // to check.
                        if (call(music.value, 0, IID_MUSIC2, two) >= 0) {
                            try {
                                withHString(song.albumName.orEmpty()) { text ->
                                    check(call(two.value, MUSIC2_PUT_ALBUM_TITLE, text), "put_AlbumTitle")
                                }
                            } finally {
                                release(two.value)
                            }
                        } // it is optional: if QueryInterface fails, only the album title is lost.
                    } finally {
                        release(music.value)
                    }

                    // thumbnail returns null for a missing or non-HTTP URL, and that null is
                    // passed straight through.
                    check(call(up, UPDATER_PUT_THUMBNAIL, thumbnail(song.thumbnailUrl)), "put_Thumbnail")
                }
                // Runs once at the end of both branches to apply the display changes.
                check(call(up, UPDATER_UPDATE), "Update")
            }
        } catch (e: Throwable) {
            // the metadata is not worth dying for.
            System.err.println("WindowsMedia: update failed: ${e.message}")
        }
    }

    /**
     * The last thumbnail handed out, released when the next one replaces it.
     */
    private var lastThumbnail: Pointer? = null

    /**
     * Builds a stream reference for an HTTP(S) URL from two activation factories, both released
     * before returning, so only the stream reference outlives the call.
     */
    private fun thumbnail(url: String?): Pointer? {
        if (url.isNullOrBlank() || !url.startsWith("https://") && !url.startsWith("http://")) return null

        val uriFactory = factory("Windows.Foundation.Uri", IID_URI_FACTORY)
        val statics = try {
            factory("Windows.Storage.Streams.RandomAccessStreamReference", IID_STREAM_REF_STATICS)
        } catch (e: Exception) {
            // Released here because the outer finally hasn't been entered yet.
            release(uriFactory)
            throw e
        }
        return try {
            val uri = PointerByReference()
            withHString(url) { text -> check(call(uriFactory, URI_CREATE, text, uri), "CreateUri") }
            try {
                val ref = PointerByReference()
                check(call(statics, STREAM_REF_CREATE_FROM_URI, uri.value, ref), "CreateFromUri")
                // The old thumbnail is released only once the new one exists, so a failing
                // CreateFromUri keeps it.
                lastThumbnail?.let(::release)
                lastThumbnail = ref.value
                ref.value
            } finally {
                // The URI is only needed to create the reference and is released whether that
                // worked or not.
                release(uri.value)
            }
        } finally {
            release(statics)
            release(uriFactory)
        }
    }

    /**
     * Follows the media controls preference: once on, waits for the window handle, polling every
     * [pollMs], attaches and keeps the controls in step with the player; once off, detaches.
     */
    suspend fun follow(pollMs: Long = 200L, window: () -> Long) {
        // collectLatest cancels the running block when the preference changes, stopping the
        // polling loop or the player collection below.
        DesktopPrefs.mediaControls.collectLatest { on ->
            if (!on) {
                // attach and detach block on the worker for up to 10 seconds, so they run on the
                // IO dispatcher.
                withContext(Dispatchers.IO) { detach() }
                return@collectLatest
            }
            var hwnd = window()
            // A zero handle means no window yet; polling goes on until one exists or the
            // preference turns off.
            while (hwnd == 0L) {
                delay(pollMs)
                hwnd = window()
            }
            // If attaching fails, nothing more happens until the preference changes again.
            if (!withContext(Dispatchers.IO) { attach(hwnd) }) return@collectLatest

            // With a queue of 3, index 2, repeat off and autoplay off, canNext is false, and at
            // index 1 it is true. Autoplay is read when another flow emits, so a change to it
            // alone starts no update.
            combine(Player.queue, Player.index, Player.playing, PlayQueue.repeat) { q, i, p, r ->
                val song = q.getOrNull(i)
                // Next is offered only when there is something to go to: more queue, repeat or autoplay.
                val canNext = song != null &&
                    (i + 1 < q.size || r != Player.Repeat.OFF || AppSettings.playback.value.autoplay)
                Triple(song, p, canNext)
            }
                .distinctUntilChanged()
                .conflate()
                .collect { (song, p, canNext) ->
                    withContext(Dispatchers.IO) {
                        // Previous is enabled whenever a song is shown.
                        update(song, p, canNext, song != null)
                    }
                    // Together with conflate, this pause starts at most one update per 250 ms, and
                    // states in between are dropped for the latest one.
                    delay(250)
                }
        }
    }

    /**
     * Removes the button handler and releases everything [attach] took.
     */
    @Synchronized
    fun detach() {
        // attached is cleared first, so update stops at once even if the worker call below fails
        // or times out.
        if (!attached) return
        attached = false
        runCatching {
            onWorker {
                val controls = smtc
                if (controls != null) {
                    // Each call is wrapped on its own, so a failure doesn't skip the releases
                    // below.
                    runCatching { call(controls, SMTC_REMOVE_BUTTON_PRESSED, token) }
                    runCatching { call(controls, SMTC_PUT_IS_ENABLED, 0) }
                }
                release(updater)
                release(smtc)
                lastThumbnail?.let(::release)
                updater = null
                smtc = null
                lastThumbnail = null
                // Dropping the Handler lets its memory and callbacks be collected.
                handler = null
                token = 0
            }
        }
    }

    /**
     * The ButtonPressed handler as a hand-made COM object: [obj] points to the vtable, and each
     * method gets the object as its first argument.
     */
    private class Handler(val onButton: (Int) -> Unit) {
        /**
         * Starts at 1 for the reference add_ButtonPressed receives; the count is tracked, but
         * reaching zero frees nothing, since the object's lifetime follows handler.
         */
        private val refs = AtomicInteger(1)

        private interface QueryInterfaceFn : Callback {
            fun invoke(self: Pointer, riid: Pointer, out: Pointer): Int
        }

        private interface RefFn : Callback {
            fun invoke(self: Pointer): Int
        }

        private interface InvokeFn : Callback {
            fun invoke(self: Pointer, sender: Pointer?, args: Pointer?): Int
        }

        private val queryInterface = object : QueryInterfaceFn {
            override fun invoke(self: Pointer, riid: Pointer, out: Pointer): Int {
                // Reads the GUID the caller points to, compared by value against the three
                // answered IIDs.
                val asked = Guid.GUID(riid)
                return when (asked) {
                    IID_UNKNOWN, IID_AGILE, IID_BUTTON_HANDLER -> {
                        // Hands back the same object for every supported interface and counts the
                        // new reference.
                        out.setPointer(0, self)
                        refs.incrementAndGet()
                        0
                    }
                    else -> {
                        // The out pointer is cleared before the failure code is returned.
                        out.setPointer(0, Pointer.NULL)
                        0x80004002.toInt() // E_NOINTERFACE
                    }
                }
            }
        }
        private val addRef = object : RefFn {
            override fun invoke(self: Pointer) = refs.incrementAndGet()
        }
        private val release = object : RefFn {
            override fun invoke(self: Pointer) = refs.decrementAndGet()
        }
        private val invoke = object : InvokeFn {
            override fun invoke(self: Pointer, sender: Pointer?, args: Pointer?): Int {
                if (args != null) {
                    val button = IntByReference()
                    // A failing get_Button counts as no button.
                    val hr = runCatching { call(args, ARGS_GET_BUTTON, button) }.getOrDefault(-1)
                    // onButton goes through onAction, which queues the work on the EDT, so nothing
                    // blocks here.
                    if (hr >= 0) onButton(button.value)
                }
                // Always reports success, even when get_Button failed or args was null.
                return 0
            }
        }

        // The callbacks are fields so they stay reachable as long as the vtable is in use.
        private val vtable = Memory(4L * Native.POINTER_SIZE).apply {
            // Slot order is QueryInterface, AddRef, Release, Invoke: the IUnknown slots followed
            // by Invoke.
            setPointer(0L * Native.POINTER_SIZE, CallbackReference.getFunctionPointer(queryInterface))
            setPointer(1L * Native.POINTER_SIZE, CallbackReference.getFunctionPointer(addRef))
            setPointer(2L * Native.POINTER_SIZE, CallbackReference.getFunctionPointer(release))
            setPointer(3L * Native.POINTER_SIZE, CallbackReference.getFunctionPointer(invoke))
        }
        /**
         * The object is one pointer to the vtable; this address is what add_ButtonPressed receives
         * and what returns as self.
         */
        val obj = Memory(Native.POINTER_SIZE.toLong()).apply {
            setPointer(0, vtable)
        }
    }
}

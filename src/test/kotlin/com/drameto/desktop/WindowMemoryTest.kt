package com.drameto.desktop

import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import java.awt.Rectangle
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

class WindowMemoryTest {
    private lateinit var root: File
    private val file get() = File(root, "files/window.properties")
    private val screen = listOf(Rectangle(0, 0, 1920, 1080))

    @BeforeTest
    fun setUp() {
        root = Files.createTempDirectory("klang-window").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
    }

    @AfterTest
    fun tearDown() {
        StorageKey.forgetForTests()
        root.deleteRecursively()
    }

    @Test
    fun `the window reopens where and how big it was left`() {
        val left = WindowMemory.Placement(x = 100, y = 80, width = 1200, height = 800, maximized = true)
        WindowMemory.save(file, left).getOrThrow()

        assertEquals(left, WindowMemory.load(file, screen))
    }

    @Test
    fun `a window left on a screen that is gone comes back centred, no bigger than the screens there are`() {
        WindowMemory.save(file, WindowMemory.Placement(x = 2500, y = 100, width = 2400, height = 500, maximized = false)).getOrThrow()

        assertEquals(
            WindowMemory.Placement(x = null, y = null, width = 1920, height = WindowMemory.MIN_HEIGHT, maximized = false),
            WindowMemory.load(file, screen),
        )
    }

    @Test
    fun `with nothing saved the window opens at its default size`() {
        assertEquals(
            WindowMemory.Placement(null, null, WindowMemory.DEFAULT_WIDTH, WindowMemory.DEFAULT_HEIGHT, false),
            WindowMemory.load(file, screen),
        )
    }
}

/*
 * Stands in for jna-platform's com.sun.jna.platform.win32.Crypt32Util (same public members), so
 * the app's DPAPI calls (desktop/account/WindowsVaultCipher) run unchanged on Linux.
 *
 * On Windows every call goes exactly as in jna-platform: Crypt32.INSTANCE, then LocalFree through
 * Kernel32. Elsewhere jna-platform's Crypt32/Kernel32 bindings can't be called at all: they are
 * StdCallLibrary interfaces, and JNA refuses the stdcall convention off Windows ("Unrecognized
 * calling convention: 63"). There the same functions are bound with the C convention to the same
 * library names, "Crypt32" and "kernel32", which JNA finds on jna.library.path as libCrypt32.so and
 * libkernel32.so: the DPAPI stand-in built from stubs/dpapi (stubs/dpapi/build.sh).
 */
package com.sun.jna.platform.win32;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

public abstract class Crypt32Util {

    /** The two DPAPI calls, bound with the C convention (off Windows only). */
    interface Dpapi extends Library {
        boolean CryptProtectData(WinCrypt.DATA_BLOB pDataIn, String szDataDescr,
                WinCrypt.DATA_BLOB pOptionalEntropy, Pointer pvReserved,
                WinCrypt.CRYPTPROTECT_PROMPTSTRUCT pPromptStruct, int dwFlags,
                WinCrypt.DATA_BLOB pDataOut);

        boolean CryptUnprotectData(WinCrypt.DATA_BLOB pDataIn, PointerByReference szDataDescr,
                WinCrypt.DATA_BLOB pOptionalEntropy, Pointer pvReserved,
                WinCrypt.CRYPTPROTECT_PROMPTSTRUCT pPromptStruct, int dwFlags,
                WinCrypt.DATA_BLOB pDataOut);
    }

    /** The kernel32 calls that go with them (off Windows only). */
    interface Memory extends Library {
        Pointer LocalFree(Pointer hMem);

        int GetLastError();

        int FormatMessage(int dwFlags, Pointer lpSource, int dwMessageId, int dwLanguageId,
                PointerByReference lpBuffer, int nSize, Pointer arguments);
    }

    /** Loaded on first use off Windows, so Windows never looks for them. */
    private static final class Plain {
        static final Dpapi CRYPT32 = Native.load("Crypt32", Dpapi.class, W32APIOptions.DEFAULT_OPTIONS);
        static final Memory KERNEL32 = Native.load("kernel32", Memory.class, W32APIOptions.DEFAULT_OPTIONS);
    }

    private static boolean protect(WinCrypt.DATA_BLOB in, String description, WinCrypt.DATA_BLOB entropy,
            WinCrypt.CRYPTPROTECT_PROMPTSTRUCT prompt, int flags, WinCrypt.DATA_BLOB out) {
        return Platform.isWindows()
                ? Crypt32.INSTANCE.CryptProtectData(in, description, entropy, null, prompt, flags, out)
                : Plain.CRYPT32.CryptProtectData(in, description, entropy, null, prompt, flags, out);
    }

    private static boolean unprotect(WinCrypt.DATA_BLOB in, PointerByReference description,
            WinCrypt.DATA_BLOB entropy, WinCrypt.CRYPTPROTECT_PROMPTSTRUCT prompt, int flags,
            WinCrypt.DATA_BLOB out) {
        return Platform.isWindows()
                ? Crypt32.INSTANCE.CryptUnprotectData(in, description, entropy, null, prompt, flags, out)
                : Plain.CRYPT32.CryptUnprotectData(in, description, entropy, null, prompt, flags, out);
    }

    /** The failure of the last call, as jna-platform reports it (with the system's text). */
    private static Win32Exception lastError() {
        if (Platform.isWindows()) return new Win32Exception(Kernel32.INSTANCE.GetLastError());
        int code = Plain.KERNEL32.GetLastError();
        WinNT.HRESULT hr = W32Errors.HRESULT_FROM_WIN32(code);
        PointerByReference text = new PointerByReference();
        int n = Plain.KERNEL32.FormatMessage(WinBase.FORMAT_MESSAGE_ALLOCATE_BUFFER
                | WinBase.FORMAT_MESSAGE_FROM_SYSTEM | WinBase.FORMAT_MESSAGE_IGNORE_INSERTS,
                null, hr.intValue(), 0, text, 0, null);
        String message = "Win32 error " + code;
        if (n != 0) {
            message = text.getValue().getWideString(0).trim();
            Plain.KERNEL32.LocalFree(text.getValue());
        }
        return new Win32Exception(code, hr, message);
    }

    private static void free(Pointer p) {
        if (Platform.isWindows()) {
            Kernel32Util.freeLocalMemory(p);
        } else if (Plain.KERNEL32.LocalFree(p) != null) {
            throw lastError();
        }
    }

    public static byte[] cryptProtectData(byte[] data) {
        return cryptProtectData(data, 0);
    }

    public static byte[] cryptProtectData(byte[] data, int flags) {
        return cryptProtectData(data, null, flags, "", null);
    }

    public static byte[] cryptProtectData(byte[] data, byte[] entropy, int flags, String description,
            WinCrypt.CRYPTPROTECT_PROMPTSTRUCT prompt) {
        WinCrypt.DATA_BLOB in = new WinCrypt.DATA_BLOB(data);
        WinCrypt.DATA_BLOB out = new WinCrypt.DATA_BLOB();
        WinCrypt.DATA_BLOB salt = entropy == null ? null : new WinCrypt.DATA_BLOB(entropy);
        try {
            if (!protect(in, description, salt, prompt, flags, out)) {
                throw lastError();
            }
            return out.getData();
        } finally {
            if (out.pbData != null) free(out.pbData);
        }
    }

    public static byte[] cryptUnprotectData(byte[] data) {
        return cryptUnprotectData(data, 0);
    }

    public static byte[] cryptUnprotectData(byte[] data, int flags) {
        return cryptUnprotectData(data, null, flags, null);
    }

    public static byte[] cryptUnprotectData(byte[] data, byte[] entropy, int flags,
            WinCrypt.CRYPTPROTECT_PROMPTSTRUCT prompt) {
        WinCrypt.DATA_BLOB in = new WinCrypt.DATA_BLOB(data);
        WinCrypt.DATA_BLOB out = new WinCrypt.DATA_BLOB();
        WinCrypt.DATA_BLOB salt = entropy == null ? null : new WinCrypt.DATA_BLOB(entropy);
        PointerByReference description = new PointerByReference();
        try {
            if (!unprotect(in, description, salt, prompt, flags, out)) {
                throw lastError();
            }
            return out.getData();
        } finally {
            if (out.pbData != null) free(out.pbData);
            if (description.getValue() != null) free(description.getValue());
        }
    }

    /** A certificate name as text (Windows only, as in jna-platform). */
    public static String CertNameToStr(int dwCertEncodingType, int dwStrType, WinCrypt.DATA_BLOB pName) {
        int size = Crypt32.INSTANCE.CertNameToStr(dwCertEncodingType, pName, dwStrType, Pointer.NULL, 0);
        int width = Boolean.getBoolean("w32.ascii") ? 1 : Native.WCHAR_SIZE;
        com.sun.jna.Memory buffer = new com.sun.jna.Memory((long) size * width);
        Crypt32.INSTANCE.CertNameToStr(dwCertEncodingType, pName, dwStrType, buffer, size);
        return width == 1 ? buffer.getString(0) : buffer.getWideString(0);
    }
}

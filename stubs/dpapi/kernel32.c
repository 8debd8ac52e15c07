/*
 * Stand-in for the kernel32.dll calls made around DPAPI (LocalFree, GetLastError, FormatMessageW
 * for the message of a Win32Exception, and SetLastError for crypt32.c), so Windows code runs
 * unchanged on Linux. Built as libkernel32.so: JNA's Kernel32 binding loads "kernel32", which on Linux is
 * looked up as libkernel32.so on jna.library.path. Not a Windows kernel; only these calls exist.
 * Build: stubs/dpapi/build.sh
 */
#include <stdlib.h>
#include <stdint.h>
#include <wchar.h>

/* The last error is per thread, as on Windows. */
static __thread uint32_t last_error = 0;

uint32_t GetLastError(void) { return last_error; }

void SetLastError(uint32_t code) { last_error = code; }

/* Memory handed out by the crypt32 stand-in comes from malloc. Returns NULL on success, as the
 * Windows call does. */
void *LocalFree(void *mem) {
    free(mem);
    return NULL;
}

#define FORMAT_MESSAGE_ALLOCATE_BUFFER 0x100u

/* DWORD FormatMessageW(DWORD dwFlags, LPCVOID lpSource, DWORD dwMessageId, DWORD dwLanguageId,
 *     LPWSTR lpBuffer, DWORD nSize, va_list *Arguments): the system text of the few errors the
 * stand-ins raise, for a plain Win32 code or its HRESULT (0x8007xxxx). Returns 0 for others. */
uint32_t FormatMessageW(uint32_t flags, const void *source, uint32_t id, uint32_t language,
                        void *buffer, uint32_t size, void *arguments) {
    (void) source; (void) language; (void) arguments;
    uint32_t code = (id & 0xFFFF0000u) == 0x80070000u ? (id & 0xFFFFu) : id;
    const wchar_t *text;
    switch (code) {
        case 8: text = L"Not enough memory resources are available to process this command."; break;
        case 13: text = L"The data is invalid."; break;
        case 87: text = L"The parameter is incorrect."; break;
        default: last_error = 317; /* ERROR_MR_MID_NOT_FOUND */ return 0;
    }
    size_t n = wcslen(text);
    wchar_t *out;
    if (flags & FORMAT_MESSAGE_ALLOCATE_BUFFER) {
        out = malloc((n + 1) * sizeof(wchar_t));
        if (out == NULL) { last_error = 8; return 0; }
        *(wchar_t **) buffer = out;
    } else {
        if (buffer == NULL || size <= n) { last_error = 122; /* ERROR_INSUFFICIENT_BUFFER */ return 0; }
        out = buffer;
    }
    wmemcpy(out, text, n + 1);
    return (uint32_t) n;
}

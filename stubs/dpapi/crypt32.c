/*
 * Stand-in for Windows DPAPI (crypt32.dll CryptProtectData / CryptUnprotectData) so the app's own
 * code (WindowsVaultCipher through JNA's Crypt32Util) runs unchanged on Linux. Built as
 * libCrypt32.so: JNA's Crypt32 binding loads "Crypt32", which on Linux is looked up as
 * libCrypt32.so on jna.library.path. Memory it returns is freed with LocalFree (kernel32.c).
 *
 * It gives NO protection: a sealed blob is a plain header (magic, the Unix user id standing in for
 * the Windows user, a hash of the entropy) followed by the data itself. Like DPAPI, opening fails
 * (ERROR_INVALID_DATA) when the blob is not one of its own, belongs to another user, or is opened
 * with different entropy.
 * Build: stubs/dpapi/build.sh
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct {
    uint32_t cbData;
    unsigned char *pbData;
} DATA_BLOB;

#define ERROR_INVALID_DATA 13u
#define ERROR_NOT_ENOUGH_MEMORY 8u
#define ERROR_INVALID_PARAMETER 87u

void SetLastError(uint32_t code); /* kernel32.c */

static const unsigned char MAGIC[8] = {'K', 'D', 'P', 'A', 'P', 'I', 'S', '1'};
#define HEADER (8 + 4 + 8)

static uint64_t entropy_hash(const DATA_BLOB *entropy) {
    uint64_t h = 1469598103934665603ull; /* FNV-1a */
    if (entropy != NULL && entropy->pbData != NULL) {
        for (uint32_t i = 0; i < entropy->cbData; i++) {
            h ^= entropy->pbData[i];
            h *= 1099511628211ull;
        }
    }
    return h;
}

static void put_header(unsigned char *out, const DATA_BLOB *entropy) {
    uint32_t uid = (uint32_t) getuid();
    uint64_t h = entropy_hash(entropy);
    memcpy(out, MAGIC, 8);
    memcpy(out + 8, &uid, 4);
    memcpy(out + 12, &h, 8);
}

/* BOOL CryptProtectData(DATA_BLOB *pDataIn, LPCWSTR szDataDescr, DATA_BLOB *pOptionalEntropy,
 *     PVOID pvReserved, CRYPTPROTECT_PROMPTSTRUCT *pPromptStruct, DWORD dwFlags,
 *     DATA_BLOB *pDataOut) */
int CryptProtectData(const DATA_BLOB *in, const void *descr, const DATA_BLOB *entropy,
                     void *reserved, void *prompt, uint32_t flags, DATA_BLOB *out) {
    (void) descr; (void) reserved; (void) prompt; (void) flags;
    if (in == NULL || out == NULL || (in->cbData > 0 && in->pbData == NULL)) {
        SetLastError(ERROR_INVALID_PARAMETER);
        return 0;
    }
    unsigned char *buf = malloc((size_t) HEADER + in->cbData);
    if (buf == NULL) {
        SetLastError(ERROR_NOT_ENOUGH_MEMORY);
        return 0;
    }
    put_header(buf, entropy);
    if (in->cbData > 0) memcpy(buf + HEADER, in->pbData, in->cbData);
    out->cbData = HEADER + in->cbData;
    out->pbData = buf;
    return 1;
}

/* BOOL CryptUnprotectData(DATA_BLOB *pDataIn, LPWSTR *ppszDataDescr, DATA_BLOB *pOptionalEntropy,
 *     PVOID pvReserved, CRYPTPROTECT_PROMPTSTRUCT *pPromptStruct, DWORD dwFlags,
 *     DATA_BLOB *pDataOut) */
int CryptUnprotectData(const DATA_BLOB *in, void **descr, const DATA_BLOB *entropy,
                       void *reserved, void *prompt, uint32_t flags, DATA_BLOB *out) {
    (void) reserved; (void) prompt; (void) flags;
    if (descr != NULL) *descr = NULL;
    if (in == NULL || out == NULL) {
        SetLastError(ERROR_INVALID_PARAMETER);
        return 0;
    }
    unsigned char want[HEADER];
    put_header(want, entropy);
    if (in->pbData == NULL || in->cbData < HEADER || memcmp(in->pbData, want, HEADER) != 0) {
        SetLastError(ERROR_INVALID_DATA);
        return 0;
    }
    uint32_t n = in->cbData - HEADER;
    unsigned char *buf = malloc(n > 0 ? n : 1);
    if (buf == NULL) {
        SetLastError(ERROR_NOT_ENOUGH_MEMORY);
        return 0;
    }
    if (n > 0) memcpy(buf, in->pbData + HEADER, n);
    out->cbData = n;
    out->pbData = buf;
    return 1;
}

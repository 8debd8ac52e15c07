/*
 * Stand-in for the one user32.dll call the self-check makes (GetDpiForSystem), so the check runs
 * unchanged on Linux. Built as libuser32.so: JNA's Native.load("user32") looks it up on
 * jna.library.path. Not a Windows window manager; only this call exists.
 * Build: stubs/dpapi/build.sh
 */
#include <stdint.h>

/* UINT GetDpiForSystem(void): the system DPI. These machines have no display scaling setting, so
 * it is Windows' unscaled 96 DPI (100 %). */
uint32_t GetDpiForSystem(void) { return 96; }

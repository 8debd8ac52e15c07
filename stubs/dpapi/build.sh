#!/bin/sh
# Builds the Windows DPAPI stand-in (see crypt32.c, kernel32.c, user32.c) into stubs/dpapi/build/:
# libkernel32.so, libCrypt32.so and libuser32.so, the names JNA looks up on Linux for "kernel32",
# "Crypt32" and "user32".
# Run the app or the tests with -Djna.library.path=<repo>/stubs/dpapi/build.
set -e
cd "$(dirname "$0")"
mkdir -p build
gcc -shared -fPIC -O2 -o build/libkernel32.so kernel32.c
gcc -shared -fPIC -O2 -o build/libCrypt32.so crypt32.c -Lbuild -lkernel32 -Wl,-rpath,'$ORIGIN'
gcc -shared -fPIC -O2 -o build/libuser32.so user32.c

#!/bin/sh
# Builds the Windows DPAPI stand-in (see crypt32.c, kernel32.c) into stubs/dpapi/build/:
# libkernel32.so and libCrypt32.so, the names JNA looks up on Linux for "kernel32" and "Crypt32".
# Run the app or the tests with -Djna.library.path=<repo>/stubs/dpapi/build.
set -e
cd "$(dirname "$0")"
mkdir -p build
gcc -shared -fPIC -O2 -o build/libkernel32.so kernel32.c
gcc -shared -fPIC -O2 -o build/libCrypt32.so crypt32.c -Lbuild -lkernel32 -Wl,-rpath,'$ORIGIN'

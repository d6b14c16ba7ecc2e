#!/usr/bin/env bash
# Builds the stand-in native libraries of stubs/native (see the README) into $2/native, for the tests'
# java.library.path. Needs gcc and Debian's libavcodec-dev.
set -euo pipefail
base=$1; target=$2
out=$target/native; lib=$out/libVoAACEncoder.so; src=$base/stubs/native/VoAACEncoder.c
[ -f "$lib" ] && [ "$lib" -nt "$src" ] && exit 0
if ! command -v gcc >/dev/null || ! pkg-config --exists libavcodec 2>/dev/null; then
  echo "native.sh: needs gcc, pkg-config and libavcodec-dev: apt-get install -y gcc pkg-config libavcodec-dev" >&2
  exit 1
fi
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
gcc -shared -fPIC -O2 -o "$lib" -I"$java_home/include" -I"$java_home/include/linux" \
  $(pkg-config --cflags libavcodec) "$src" $(pkg-config --libs libavcodec libavutil)

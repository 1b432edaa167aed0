#!/bin/bash
# Builds the libhdhomerun stand-in (hdhr_standin.c) where JavaCPP looks for the library of HDHRLib (preset libhdhomerun):
# <classes>/com/lanrivik/android/hdhr/<linux-x86_64|linux-arm64>/libjnilibhdhomerun.so. usage: build.sh <classes dir>
set -e
case "$(uname -m)" in x86_64) p=linux-x86_64 ;; aarch64|arm64) p=linux-arm64 ;; *) p=linux-$(uname -m) ;; esac
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
out="$1/com/lanrivik/android/hdhr/$p"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" "$(dirname "$0")/hdhr_standin.c" -o "$out/libjnilibhdhomerun.so"

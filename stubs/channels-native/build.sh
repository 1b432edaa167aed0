#!/bin/bash
# Builds the libchannels stand-in (channels_standin.c) where JavaCPP looks for the library of ChannelsLib (preset libchannels):
# <classes>/com/lanrivik/android/channels/<linux-x86_64|linux-arm64>/libjniChannelsLib.so. usage: build.sh <classes dir>
set -e
case "$(uname -m)" in x86_64) p=linux-x86_64 ;; aarch64|arm64) p=linux-arm64 ;; *) p=linux-$(uname -m) ;; esac
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
out="$1/com/lanrivik/android/channels/$p"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" "$(dirname "$0")/channels_standin.c" -o "$out/libjniChannelsLib.so"

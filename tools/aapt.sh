#!/bin/bash
# Resources through Debian's aapt: the app's res first, then each AAR's res (copied to target/ with three
# aapt1 rewrites: <id name=…/>, android: attrs redeclared with a format, @id/ before @+id/), libraries
# before the ones they depend on. Writes R.java for com.lanrivik.app, com.lanrivik.android and each AAR's
# package, and the resources apk (with assets) that Robolectric reads.
# usage: tools/aapt.sh <target dir>
set -e
t=$1; base=$(cd "$(dirname "$0")/.." && pwd)
st=$t/aar-res; rm -rf "$st" "$t/generated-sources/r"; mkdir -p "$st" "$t/generated-sources/r"
S=(); P=(com.lanrivik.android)
order=$( (ls -d "$t"/aar/main/com.google.android.material* "$t"/aar/main/androidx.leanback* "$t"/aar/main/androidx.appcompat* 2>/dev/null; ls -d "$t"/aar/main/*) | awk '!seen[$0]++')
for d in $order; do
  n=$(basename "$d")
  P+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2))
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$st/$n"
  find "$st/$n" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
  find "$st/$n" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  S+=(-S "$st/$n")
done
A=(); [ -d "$base/src/main/assets" ] && A=(-A "$base/src/main/assets")
pk=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${S[@]}" \
  "${A[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$pk" -F "$t/resources.ap_"

#!/usr/bin/env bash
# Unpacks the AARs' classes onto the class paths and runs aapt: R for the app and the libraries, and the
# packed resources that Robolectric loads. Called by Maven in generate-sources with framework-res.apk as $1.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar"
res=(-S src/main/res)
pkgs=()
for kind in main test; do
  for a in "$t"/aars/$kind/*.aar; do
    [ -e "$a" ] || continue
    d="$t/aar/$(basename "$a" .aar)"
    rm -rf "$d"; unzip -qo "$a" -d "$d"
    dest="$t/classes"; [ "$kind" = test ] && dest="$t/test-classes"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*'
    if [ "$kind" = main ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$1" \
  ${extra:+--extra-packages "$extra"} -J "$t/generated-sources/r" -F "$t/resources.ap_"

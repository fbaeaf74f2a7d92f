#!/bin/sh
# Unpacks the support-library AARs that Maven copied to <target>/aars and puts their classes where
# javac and the tests find them (those of <target>/test-aars go to <target>/test-aar-classes, for
# the tests alone), then runs Debian's aapt over src/main/res and the AARs' res: R for this package
# and each AAR's package, and the resource package that Robolectric loads, which also carries
# stubs/assets (the stand-ins for the bundled ffmpeg binaries).
# Usage: build/aapt.sh <target dir> <framework-res.apk>
set -e
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar"
res="-S $base/src/main/res"
packages=""
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ]; then
    res="$res -S $dir/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$package"
  fi
done
mkdir -p "$target/test-aar-classes"
for aar in "$target"/test-aars/*.aar; do
  unzip -p "$aar" classes.jar > "$target/test-aar-classes.jar"
  unzip -q -o "$target/test-aar-classes.jar" -d "$target/test-aar-classes"
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$base/src/main/AndroidManifest.xml" $res -A "$base/stubs/assets" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

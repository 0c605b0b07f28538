#!/usr/bin/env bash
# Build step (run by Maven before compiling): fetches Capacitor from npm when missing, unpacks
# the AARs that Maven copied to target/aar, puts their classes into target/classes, and packs
# every resource with Debian's aapt into the apk and R classes that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm install
T=$PWD/target CAP=$PWD/node_modules/@capacitor/android/capacitor/src/main
res=()
for a in "$T"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$T/classes"
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
done
# aapt v1 reads no <id name="x"/>, aapt2's shorthand.
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$T"/aar/*/res/values/values.xml
mkdir -p "$T/gen" "$T/classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A "$CAP/assets" -J "$T/gen" \
  -F "$T/res.apk" -S "$CAP/res" "${res[@]}" --custom-package com.getcapacitor.android \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.work
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$T/res.apk" > "$T/classes/com/android/tools/test_config.properties"

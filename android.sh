#!/usr/bin/env bash
# Run by Maven: puts the AARs' classes on the class path, links all resources into target/app.apk
# with aapt2, writes the libraries' R classes and Robolectric's test config.
set -euo pipefail
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf res r && mkdir -p res/flat classes test-classes/com/android/tools
aapt2 compile --dir $cap/res -o res/flat/capacitor.zip
aapt2 compile --dir ../src/main/res -o res/flat/app.zip
pkgs=
for a in aar/*.aar; do
  d=res/$(basename $a .aar)
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  [ ! -d $d/res ] || aapt2 compile --dir $d/res -o res/flat/$(basename $d).zip
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
echo 'com.solnonix.app:xml/config = 0x7f100000' >res/ids.txt
aapt2 link -I android-all-14-*.jar --manifest ../src/main/AndroidManifest.xml -A $cap/assets -A ../src/main/assets \
  --stable-ids res/ids.txt --custom-package com.getcapacitor.android --extra-packages ${pkgs#:} \
  --java r -o app.apk res/flat/*.zip
cat >test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/app.apk
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_custom_package=com.solnonix.app
P

#!/bin/sh
# Installs Capacitor, unpacks the AARs and links all resources with aapt.
set -e
[ -d node_modules ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
res="-S $cap/res"
pkgs=com.getcapacitor.android
for aar in target/dependency/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
  [ ! -f "$dir/res/values/values.xml" ] || sed -i 's/<id name=/<item type="id" name=/' "$dir/res/values/values.xml"
  [ ! -d "$dir/res" ] || res="$res -S $dir/res"
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r \
  -F target/resources.ap_ --extra-packages $pkgs

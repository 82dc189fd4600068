#!/bin/sh
# Stands in for the Android Gradle plugin: unpacks the AARs' classes into target/classes and
# compiles all resources with aapt into target/resources.ap_ and the R classes in target/r.
set -e
[ -d node_modules ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/aar target/classes target/r target/assets
cp -r src/main/assets/. $cap/assets/. target/assets
res="-S src/main/res -S $cap/res"
pkgs=
for a in target/aars/*.aar; do
    d=target/aar/$(basename $a .aar)
    unzip -qo $a -d $d
    [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
    [ -d $d/res ] || continue
    [ ! -f $d/res/values/values.xml ] || sed -i 's/<id name=/<item type="id" name=/g' $d/res/values/values.xml
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml $res -A target/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J target/r \
    --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}

#!/bin/bash
# Unpacks each AAR that Maven copied to target/aars: its classes go to target/aar-classes, its res/
# is linked by aapt with the app's own, and aapt writes R.java for the app and each library package.
set -e
out=target; rm -rf $out/aar $out/aar-classes; mkdir -p $out/generated-sources/r $out/aar-classes $out/aar
res=(); pkgs=(info.obvobex.formslib info.obvobex.lib.jobs info.obvobex.lib.pois info.obvobex.lib.refuels)
for f in $out/aars/*.aar; do
  d=$out/aar/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d
  # aapt 1 knows <item type="id" name="x"/> but not the short <id name="x"/> of newer AARs
  [ -f "$d/res/values/values.xml" ] && sed -i -E 's|<id name="([^"]+)"\s*/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
  [ -d "$d/res" ] && [ -n "$(ls -A $d/res)" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs+=("$p")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out/aar-classes
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r -F $out/resources.ap_ --extra-packages "$extra"
# BuildConfig, as an Android build writes it, from the manifest's versionName
v=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
mkdir -p $out/generated-sources/r/info/obvobex/driverapp
printf 'package info.obvobex.driverapp;\n\npublic final class BuildConfig {\n    public static final String VERSION_NAME = "%s";\n}\n' "$v" > $out/generated-sources/r/info/obvobex/driverapp/BuildConfig.java

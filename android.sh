#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aars (classes onto the class paths), then has Debian's aapt
# make R for the app and every library package, and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $(basename "$aar") in androidx.test*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.norvirel.app.norvirel
P

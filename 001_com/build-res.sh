#!/usr/bin/env bash
# Makes R and the resource package with Debian's aapt, and puts the classes of the AARs that
# Maven copied into target/aar on the class paths: monitor.aar into the test classes, the others
# into the main classes (their res/ goes to aapt as an overlay, their package gets its own R).
set -euo pipefail
cd "$(dirname "$0")"
gen=target/generated-sources/r
mkdir -p "$gen" target/classes target/test-classes/com/android/tools
overlays=() packages=()
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "target/aar/$name" && mkdir -p "target/aar/$name" && unzip -qo "$aar" -d "target/aar/$name"
  if [ "$name" = monitor ]; then dest=target/test-classes; else dest=target/classes; fi
  [ -f "target/aar/$name/classes.jar" ] && unzip -qo "target/aar/$name/classes.jar" -d "$dest" -x 'META-INF/*'
  if [ -d "target/aar/$name/res" ] && [ -n "$(ls -A "target/aar/$name/res")" ]; then
    overlays+=(-S "target/aar/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "target/aar/$name/AndroidManifest.xml" | head -1)")
  fi
done
extra=()
[ ${#packages[@]} -gt 0 ] && extra=(--auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")")
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
  -A src/main/assets "${extra[@]}" -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.torvorio\n' \
  "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties

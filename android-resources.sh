#!/usr/bin/env bash
# Build step called by Maven (pom.xml) with the target folder: unpacks the Android libraries (AARs)
# that Maven copied to target/aar, puts their classes on the class path (target/classes), links the
# app's resources with theirs through Debian's aapt (R.java and the resource apk, assets included)
# and tells Robolectric where these are (com/android/tools/test_config.properties).
set -euo pipefail
target=$1
libraries=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes"; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither re-declared android: attributes with a format nor ids used before they are declared.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/"@id\//"@+id\//g' {} +
    libraries+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${libraries[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cyou.joiplay.rpgmplayer
PROPERTIES

#!/usr/bin/env bash
# Build step (called by the pom in generate-sources): unpacks each AAR, puts its classes
# on the class path and runs Debian's aapt, which makes R.java for the app and for every
# library package, and the resource apk that Robolectric reads.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
mkdir -p "$target/aars" "$target/classes" "$target/test-libs" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

for file in "$target"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  [ -d "$target/aars/$name" ] || unzip -qo "$file" -d "$target/aars/$name"
done

res_args=()
packages=()
for aar in "$target"/aars/*/; do
  name=$(basename "$aar")
  # androidx.test (Robolectric's own) goes on the test class path only
  case "$name" in androidx.test*) dest="$target/test-libs" ;; *) dest="$target/classes" ;; esac
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$dest"
  [ "$dest" = "$target/test-libs" ] && continue
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} -F "$target/isrclient.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/isrclient.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=il.co.galvonia.isrclient
PROPS

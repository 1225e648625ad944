#!/usr/bin/env bash
# Build step (Maven generate-sources): puts the classes of the AAR libraries on the class path,
# compiles src/main/res with the libraries' resources through Debian's aapt into R classes and a
# resource package, gathers the assets, and writes the configuration that Robolectric reads.
# Usage: android-prepare.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar-unpacked
mkdir -p "$target/classes" "$unpacked" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S "$root/src/main/res")
packages=com.welnetra.mobile.library
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qqo "$jar" -d "$target/classes"
    done
    # aapt (v1) does not read <id name="x"/> in values files.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g; s#</id>##g' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done

# Assets: src/main/assets, plus the bundled pages of src/main/extras as the data/extras.zip that
# AssetsManager expands.
rm -rf "$target/assets"; mkdir -p "$target/assets/data"
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$target/assets/"
if [ -d "$root/src/main/extras" ]; then
  (cd "$root/src/main" && zip -qr -X "$target/assets/data/extras.zip" extras)
fi

# The next build copies the AARs afresh, so an AAR left from another version never counts.
rm -rf "$target/aar"

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$target/assets" -I "$framework" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=air.com.thetourtracker.cntt
PROPS

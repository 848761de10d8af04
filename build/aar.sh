#!/usr/bin/env bash
# Puts the AndroidX AAR classes on the class path and links all resources with Debian's aapt into
# R classes and target/resources.ap_ (read by Robolectric). Run by Maven at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # $1 folder of .aar files, $2 where their classes go
  for aar in "$1"/*.aar; do
    dir="${aar%.aar}"
    [ -d "$dir" ] && [ "$dir" -nt "$aar" ] && [ -e "$2/.unpacked-$(basename "$dir")" ] && continue
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    if [ -d "$dir/res" ]; then # aapt 1 reads these only after four rewrites
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"\s*/>#<attr name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir" "$2/.unpacked-$(basename "$dir")"
  done
}
unpack "$T/aar" "$T/classes"
unpack "$T/aar-test" "$T/test-classes"

own=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
packages="com.brivitra.patientengagement.authentication:com.brivitra.patientengagement.core:epic.mychart.android.library"
resdirs=()
for dir in "$T"/aar/*/; do
  [ -d "$dir/res" ] || continue
  resdirs+=(-S "$dir/res")
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
packages=$(echo "$packages" | tr ':' '\n' | grep -v -x "$own" | sort -u | paste -sd:)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S src/main/res "${assets[@]}" "${resdirs[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$packages"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$own
PROPS

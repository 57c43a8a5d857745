#!/bin/bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path,
# links the app's and the AARs' resources with Debian's aapt into one resource package
# with final R ids, writes Robolectric's test_config.properties, and builds the JNI
# stand-ins from stubs/native with gcc.
set -euo pipefail
base="$1"; target="$base/target"; aars="$target/aars"
framework=/usr/share/android-framework-res/framework-res.apk
classes="$target/classes"; testclasses="$target/test-classes"; gen="$target/generated-sources/r"
mkdir -p "$classes" "$testclasses" "$gen" "$target/native"

resargs=(); packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir="$aars/unpacked/$name"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  out="$classes"; case "$name" in monitor-*) out="$testclasses";; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out"
  done
  [ "$out" = "$testclasses" ] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt rejects the <id name="..."/> shorthand
    { grep -rl "<id name=" "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    resargs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${resargs[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.kr.meritzfire
PROPS

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for src in "$base"/stubs/native/*.c; do
  [ -f "$src" ] || continue
  gcc -shared -fPIC -O1 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/lib$(basename "$src" .c).so" "$src"
done

#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to target/aar, links the app's and the AARs'
# resources with Debian's aapt (R.java for every package, plus target/resources.ap_ for Robolectric),
# and puts each AAR's classes on the class path: target/classes for the app's AARs, target/test-classes
# for the ones only the tests bring.
set -euo pipefail
base="$1"
target="$base/target"
out="$target/generated-sources/aapt"
exploded="$target/aar/exploded"
rm -rf "$out" "$exploded"
mkdir -p "$out" "$exploded" "$target/classes" "$target/test-classes"

res_args=()
pkgs=()

# $1 = the .aar, $2 = the classes folder, $3 = "res" when its resources belong to the app
explode() {
  local dir="$exploded/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$dir"
  if [ "$3" = res ] && [ -d "$dir/res" ]; then
    # aapt 1 does not read the <id name="x"/> short form of aapt2-built AARs
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  fi
  local stage="$dir/stage"
  mkdir -p "$stage"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -qo "$jar" -d "$stage" -x 'META-INF/*' 'module-info.class'
    fi
  done
  cp -r "$stage"/. "$2"/
}

for aar in "$target"/aar/main/*.aar; do
  explode "$aar" "$target/classes" res
done
for aar in "$target"/aar/test/*.aar; do
  if [ ! -f "$target/aar/main/$(basename "$aar")" ]; then
    explode "$aar" "$target/test-classes" none
  fi
done

all_pkgs="$EXTRA_PKGS"
for p in "${pkgs[@]}"; do
  all_pkgs="$all_pkgs:$p"
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out" -F "$target/resources.ap_" \
  --extra-packages "$all_pkgs"

#!/usr/bin/env bash
# Unpacks the Android library AARs and makes R and the resource apk with Debian's aapt.
# Maven runs it at generate-sources: aapt.sh TARGET_DIR JAR_TOOL
set -euo pipefail
target=$1 jar=$2
framework=/usr/share/android-framework-res/framework-res.apk

# unpack AAR_DIR UNPACK_DIR CLASSES_DIR: each AAR into a folder of its own, its jars into CLASSES_DIR
unpack() {
  mkdir -p "$3"
  for aar in "$1"/*.aar; do
    dir="$2/$(basename "$aar" .aar)"
    mkdir -p "$dir" && (cd "$dir" && "$jar" xf "$aar")
    for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$lib" ]; then (cd "$3" && "$jar" xf "$lib"); fi
    done
  done
}
unpack "$target/aars" "$target/aar" "$target/classes"
unpack "$target/test-aars" "$target/test-aar" "$target/test-classes"

res=() packages=()
for dir in "$target"/aar/*/; do
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" -F "$target/resources.ap_"

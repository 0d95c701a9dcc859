#!/usr/bin/env bash
# Generates R.java for the app and for every unpacked AAR (its package from its AndroidManifest.xml)
# with Debian's aapt2, linked against framework-res.apk, writes the resource package (.ap_) and the
# test_config.properties through which Robolectric finds the app's manifest and resources.
# usage: aapt2-r.sh <basedir> <aar-dir> <java-out-dir> <apk-out> <test-classes-dir>
set -euo pipefail
base=$1; aars=$2; out=$3; apk=$4; tcls=$5
fw=/usr/share/android-framework-res/framework-res.apk
work=${out%/*}/aapt2-work; rm -rf "$work" "$out"; mkdir -p "$work/flat" "$out"
# packages whose R.java is already committed under src/main/java: do not generate them again
skip=" androidx.cardview androidx.lifecycle.reactivestreams androidx.lifecycle.reactivestreams.ktx "
pk=""; links=()
for d in "$aars"/*/; do
  a=$(basename "$d")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  case "$skip" in *" $p "*) ;; *) pk="$pk:$p";; esac
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "$work/flat/$a.zip"; links+=(-R "$work/flat/$a.zip"); fi
done
manifest=$base/src/main/AndroidManifest.xml
if [ -d "$base/src/main/res" ]; then
  aapt2 compile --dir "$base/src/main/res" -o "$work/flat/zz-app.zip"; links+=(-R "$work/flat/zz-app.zip")
fi
aapt2 link -o "$apk" -I "$fw" --manifest "$manifest" --auto-add-overlay "${links[@]}" --java "$out" \
  --extra-packages "${pk#:}"
mkdir -p "$tcls/com/android/tools" "$base/target/assets"
cat > "$tcls/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_merged_assets=$base/target/assets
android_custom_package=com.alverio.qicoDirect
PROPS
echo "aapt2-r.sh: $(find "$out" -name R.java | wc -l) R.java files"

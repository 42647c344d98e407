#!/usr/bin/env bash
# Prepares the Android libraries for the Maven build (run by the pom after the AARs are copied):
# extracts each AAR's jars (target/aar/<name>/), merges their classes for run time
# (target/android-classes), and has aapt build the resource table and the libraries' R classes from
# the app's and the AARs' resources (target/android/resources.ap_, target/generated-sources/r).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
stamp=$target/android/.prepared
newest=$(ls -t $target/aars/*.aar src/main/AndroidManifest.xml $(find src/main/res -type f) | head -1 || true)
if [ -f "$stamp" ] && [ "$stamp" -nt "$newest" ]; then exit 0; fi
rm -rf $target/aar $target/android-classes $target/android $target/generated-sources/r
mkdir -p $target/aar $target/android-classes $target/android/config/com/android/tools $target/generated-sources/r
resources=(-S src/main/res)
packages=()
for aar in $target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d $target/android-classes || true; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt (v1) reads ids declared as <item type="id">, not aapt2's <id> tags, and its Android 10
    # framework resources lack the attributes that later versions added (android:lStar).
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"/d' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# The framework resources that aapt links against (Android 10) predate the microphone service type;
# aapt gets the manifest without it, Robolectric reads the manifest as it is.
sed 's/mediaProjection|microphone/mediaProjection/' src/main/AndroidManifest.xml > $target/android/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M $target/android/AndroidManifest.xml "${resources[@]}" -I "$framework" \
  --extra-packages "$extra" -J $target/generated-sources/r -F $target/android/resources.ap_
# The app's own R classes are checked in with their ids; only the libraries' are generated.
rm -f $target/generated-sources/r/com/velbero/csj/R.java
root=$(pwd)
cat > $target/android/config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$target/android/resources.ap_
android_custom_package=com.velbero.csj
PROPS
touch "$stamp"

#!/usr/bin/env bash
# Build step run by Maven in the initialize phase (pom.xml, android-prepare):
# puts the classes of the copied AARs on the class paths, links the resources with Debian's aapt
# and writes Robolectric's test_config.properties. Usage: prepare-android.sh <framework-res.apk>
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"

unpack_classes() { # aar, destination
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*.MF' 'META-INF/*.SF' 'META-INF/*.RSA' -d "$2" 2>/dev/null || true
  done
  rm -rf "$tmp"
}

res_args=()
packages=()
for aar in "$target"/aar/main/*.aar; do
  unpack_classes "$aar" "$target/classes"
  name=$(basename "$aar" .aar)
  dir=$target/aar-res/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  [ -d "$dir/res" ] || continue
  # aapt 1 reads neither the newest qualifiers nor these attributes and id forms. Layout folders
  # stay: Glance's layouts for API 31 and 33 are only there.
  find "$dir/res" -maxdepth 1 -type d ! -name 'layout-*' -regex '.*-v\(3[1-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
  find "$dir/res" -name '*.xml' -exec sed -i -E -e '/android:lStar/d' \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  [ -n "$(find "$dir/res" -type f | head -1)" ] || continue
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack_classes "$aar" "$target/test-classes"
done

# OCR language data from Debian's tesseract-ocr-chi-sim and -eng, packed as the app's assets (not committed).
mkdir -p "$target/assets/tessdata"
cp /usr/share/tesseract-ocr/*/tessdata/{chi_sim,eng}.traineddata "$target/assets/tessdata/"

extra=$(IFS=:; echo "${packages[*]}")
# The merged manifest that Robolectric reads (linked into resources.ap_) also declares the activity that ui-test-manifest brings for createComposeRule.
mkdir -p "$target/test-manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$target/test-manifest/AndroidManifest.xml"
aapt package -f -m -M "$target/test-manifest/AndroidManifest.xml" -S src/main/res "${res_args[@]}" -A "$target/assets" --auto-add-overlay \
  -I "$framework_res" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
# The app's own R.java is committed with these ids (res/values/public.xml pins them).
rm -f "$target/generated-sources/r/com/pelnolin/allen/study/champ/R.java"

# The backend stand-in's certificate, trust store and hosts file (surefire's argLine names them).
bash build-support/stub-certs.sh "$target/stub"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$target/test-manifest/AndroidManifest.xml
android_custom_package=com.pelnolin.allen.study.champ
EOF

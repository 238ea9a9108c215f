#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Puts the AARs' classes on the class paths,
# compiles the app's and the libraries' resources with Debian's aapt (R classes and
# target/resources.ap_), and writes the config that tells Robolectric where they are.
set -euo pipefail
base=$1
t=$base/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/generated-sources/r" "$t/assets"

# 1. Classes: main AARs into target/classes, test-only AARs into target/test-classes (once).
unpack() { # aar, destination
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$2"
  done
  rm -rf "$tmp"
}
if [ ! -f "$t/aars/.unpacked" ]; then
  for aar in "$t"/aars/main/*.aar; do unpack "$aar" "$t/classes"; done
  for aar in "$t"/aars/test/*.aar; do
    [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
  done
  touch "$t/aars/.unpacked"
fi

# 2. The main AARs' resources and packages; aapt 10 can't read a few newer forms, so they are rewritten.
res_args=(); packages=()
for aar in "$t"/aars/main/*.aar; do
  name=$(basename "$aar" .aar); dir=$t/aar-res/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# 3. aapt reads a copy of the manifest without the attributes newer than API 29.
mkdir -p "$t/aapt-manifest"
sed -E -e 's/android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"//g' \
  "$base/src/main/AndroidManifest.xml" > "$t/aapt-manifest/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$t/aapt-manifest/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -J "$t/generated-sources/r" --output-text-symbols "$t" -F "$t/resources.ap_"
# The app's own R.java is in src/main/java, its ids pinned by res/values/public.xml.
rm -f "$t/generated-sources/r/com/newland/nlsnqdemov4/R.java"

# 4. Where Robolectric finds the manifest, the assets and the compiled resources.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.newland.nlsnqdemov4
CONF

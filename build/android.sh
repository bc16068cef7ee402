#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run from pom.xml at generate-sources):
# unpacks the AndroidX AARs onto the class paths, links the app's and the libraries' resources
# with Debian's aapt into target/resources.ap_, writes the libraries' R classes and points
# Robolectric at the linked resources. Usage: bash build/android.sh <framework-res.apk>
set -euo pipefail
fw=$1
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r" "$t/aapt"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aapt"
res=()
pkgs=()
for scope in main test; do
  out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  for aar in "$t"/aar/$scope/*.aar; do
    n=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$t/aar/main/$n.aar" ] && continue
    d=$t/aar/x/$n
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    [ "$scope" = main ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
      # API 29's framework-res has no android:lStar, and aapt v1 wants <item type="id">.
      find "$d/res" -name '*.xml' -exec sed -i -e 's#<attr name="android:lStar"/>##g' \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
  done
done
# Robolectric reads the binary manifest inside resources.ap_. This build is the debug variant
# (debuggable), and the Compose test rule's activity must be declared there (what
# ui-test-manifest adds to a test APK).
sed -e 's#<application#<application android:debuggable="true"#' -e 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" -I "$fw" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The hand-written R.java is the app's R.
rm -f "$t/generated-sources/r/vn/torlavio/climate/R.java"
# androidx.core reads ColorStateListItem_android_lStar, which API 29's attributes lack.
find "$t/generated-sources/r" -name R.java -exec sed -i \
  's/^\( *public static \(final \)\?int \)ColorStateListItem_lStar\( *= *\)\([0-9]*\);/&\n\1ColorStateListItem_android_lStar\3\4;/' {} +
# The text manifest too: Robolectric registers the manifest's broadcast receivers from it.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$(pwd)/$t/resources.ap_" \
  "$(pwd)/$t/aapt/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"

#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied into target/aar: unpacks each, puts its
# classes into target/classes, and links the app's resources with every AAR's through Debian's aapt, which
# writes R for the app and each library package and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
res=(-S src/main/res); pkgs=()
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for a in "$t"/aar/*.aar; do
    d=${a%.aar}/
    mkdir -p "$d" && (cd "$d" && jar xf "$a")
    for j in "$d"classes.jar "$d"libs/*.jar; do
        if [ -f "$j" ]; then (cd "$t/classes" && jar xf "$j"); fi
    done
    if [ -d "$d"res ]; then
        res+=(-S "$d"res)
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml)")
    fi
done
rm -rf "$t/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.android.its.student
PROPS

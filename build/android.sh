#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path, generates R with aapt and the AIDL interfaces with aidl,
# and tells Robolectric where the resource package and manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
stamp="$target/android.stamp"
mkdir -p "$target"
# one build at a time; nothing to do when no input changed since the last run
exec 9> "$target/android.lock"
flock 9
if [ -f "$stamp" ] && [ -z "$(find pom.xml build src/main/AndroidManifest.xml src/main/res src/main/aidl -newer "$stamp" 2>/dev/null)" ]; then
    exit 0
fi
rm -rf "$target/aar/unpacked" "$target/generated-sources/r" "$target/generated-sources/aidl"
mkdir -p "$target/aar/unpacked" "$target/generated-sources/r" "$target/generated-sources/aidl" \
    "$target/classes" "$target/test-classes/com/android/tools"

resources=()
packages=(org.wso2.iot.agent)
for kind in main test; do
    classes="$target/classes"
    [ "$kind" = test ] && classes="$target/test-classes"
    for aar in "$target/aar/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        # the test scope repeats the app's AARs: only the test-only ones are taken from it
        [ "$kind" = test ] && [ -e "$target/aar/main/$(basename "$aar")" ] && continue
        dir="$target/aar/unpacked/$(basename "$aar" .aar)"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true
        if [ "$kind" = main ]; then
            # core 1.9.0 declares android:lStar (API 31), unknown to Debian's API 29 framework.
            [ -f "$dir/res/values/values.xml" ] && \
                sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "$dir/res/values/values.xml"
            [ -d "$dir/res" ] && resources+=(-S "$dir/res")
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            [ -n "$package" ] && packages+=("$package")
        fi
    done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

find src/main/aidl -name '*.aidl' 2>/dev/null | while read -r file; do
    aidl -Isrc/main/aidl -o"$target/generated-sources/aidl" "$file"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$target/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
PROPS
touch "$stamp"

#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (their classes into
# target/classes), then links the app's, Capacitor's and the AARs' resources with Debian's aapt.
# Usage: link-resources.sh CAPACITOR_SRC_MAIN (run from the project's root).
set -euo pipefail
cap=$1
t=$PWD/target
res=(-S src/main/res -S "$cap/res")
packages=()
for aar in "$t"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$t/classes"
    if [ -d "$dir/res" ]; then
        # This aapt takes <item type="id"> where two AARs write <id>.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
rm -rf "$t/assets" && mkdir -p "$t/assets" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id "${res[@]}" \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -A "$t/assets" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.valvilio.player
PROPS

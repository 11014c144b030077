#!/usr/bin/env bash
# Puts the classes of each AAR that Maven copied to target/aar/<classes|test-classes> on that class path, and links
# the app's manifest with the AARs' resources (Debian's aapt) into the R classes and the resource package that
# Robolectric loads, named in com/android/tools/test_config.properties.
set -euo pipefail
target=$1
cd "$target"
res=() packages=()
for aar in aar/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    out=$(basename "$(dirname "$aar")")
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$out"
    if [ -d "$dir/res" ]; then
        # aapt 1 knows no short <id name="..."/> in values
        { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=uni.UNIcom.lightness.ruler
PROPERTIES

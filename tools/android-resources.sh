#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AAR dependencies, packages src/main/res with Debian's aapt
# under the ids of the committed com.mivevo.me.R, and writes Robolectric's test_config.properties.
#   usage: android-resources.sh TARGET_DIR
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
manifest=$base/src/main/AndroidManifest.xml
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work/public/values" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

unpack() { # AAR, classes folder
    local dir=$work/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    return 0
}

resources=()
packages=()
for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$work/$(basename "$aar" .aar)
    if [ -d "$dir/res" ]; then
        # Debian's aapt (v1) knows neither the aapt2 id shorthand nor android:lStar (API 31).
        find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's/ *android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' {} +
        resources+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# Test-only AARs (androidx.test) go to the test classes.
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# framework-res (API 29) lacks the foregroundServiceType flags of API 30; aapt gets a copy without
# them, Robolectric reads the manifest itself.
sed 's/ *android:foregroundServiceType="[^"]*"//' "$manifest" > "$work/AndroidManifest.xml"
aapt_package() {
    aapt package -f -m --auto-add-overlay -M "$work/AndroidManifest.xml" -I "$framework" -S "$base/src/main/res" "$@"
}

# First pass: which resources are packaged; then pin each of them to its id in the committed R.
aapt_package "${resources[@]}" -J "$work" --output-text-symbols "$work"
{
    echo '<resources>'
    awk '/static final class/ { type = $5 }
         /public static int [A-Za-z0-9_]+ = [0-9]+;/ { value = $6; sub(";", "", value); print type, $4, value }' \
        "$base/src/main/java/com/mivevo/me/R.java" |
    while read -r type name value; do
        if grep -q "^int $type $name " "$work/R.txt"; then
            [ "$type" = style ] && name=${name//_/.}
            # aapt takes an id made by "@+id/" in a layout as undefined for public.
            [ "$type" = id ] && printf '  <item type="id" name="%s"/>\n' "$name"
            printf '  <public type="%s" name="%s" id="0x%08x"/>\n' "$type" "$name" "$value"
        fi
    done
    echo '</resources>'
} > "$work/public/values/public.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt_package -S "$work/public" "${resources[@]}" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# The committed com.mivevo.me.R is the app's R.
app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
rm -f "$gen/${app_package//.//}/R.java"

# androidx.core's colour state lists read android:lStar from a styleable that aapt cannot declare.
core_r=$gen/androidx/core/R.java
if [ -f "$core_r" ]; then
    sed -i 's/\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$core_r"
fi

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$app_package
PROPS

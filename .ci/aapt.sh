#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AAR dependencies, puts their classes on the
# class path, and compiles the app's resources with theirs through Debian's aapt into target/resources.ap_,
# with the libraries' R classes in target/generated-sources/r. Usage: aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1 framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked gen=$target/generated-sources/r
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"
res_args=() packages=()
for scope in main test; do
    dest=$target/classes; [ $scope = test ] && dest=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        d=$work/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'; done
        [ $scope = main ] || continue
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            # aapt1 rejects <id name="x"/> in values; it takes the <item type="id"/> form.
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]+)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
            res_args+=(-S "$d/res")
        fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    done
done
# androidx.core uses android:attr/lStar (API 31), which the API-29 framework-res lacks: a one-attribute
# "android" package pinned at its real id stands in for it.
lstar=$work/lstar
mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x0101063a"/>
</resources>
XML
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk" > "$work/lstar.log" 2>&1 \
    || { cat "$work/lstar.log" >&2; exit 1; }
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
if ! aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$framework" -I "$lstar/lstar.apk" \
        -S "$root/src/main/res" "${res_args[@]}" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_" \
        > "$target/aapt.log" 2>&1; then
    grep -v 'ResourceType' "$target/aapt.log" >&2; echo "aapt failed: see $target/aapt.log" >&2; exit 1
fi
# The app's own R.java is committed, with its ids pinned by res/values/public.xml.
rm -f "$gen/com/nornetec/lyricoverlay/R.java"
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$root/src/main/AndroidManifest.xml" "$target/resources.ap_" \
    > "$target/test-classes/com/android/tools/test_config.properties"

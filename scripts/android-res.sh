#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class paths, res for aapt), then runs Debian's aapt
# to make the R classes and the resource apk, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

unpack_classes() { # aar dir, destination
    [ -f "$1/classes.jar" ] && { unzip -qo "$1/classes.jar" -d "$2" || [ $? -eq 11 ]; }
    for j in "$1"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    return 0
}

RES_ARGS=() PACKAGES=()
for f in $T/aar-files/*.aar; do
    name=$(basename "$f" .aar)
    d=$T/aar/$name
    unzip -qo "$f" -d "$d"
    unpack_classes "$d" $T/classes
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case "$pkg" in
        # their R classes are in src/main/java with fixed ids (res/values/public.xml pins them)
        me.dm7.barcodescanner.*) ;;
        *) PACKAGES+=("$pkg") ;;
    esac
    [ -d "$d/res" ] || continue
    case "$name" in
        # their values clash with androidx's; androidx's serve them
        appcompat-v7-*|support-compat-*) rm -rf "$d"/res/values* ;;
    esac
    # aapt v1 reads no <id name="x"/>
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g'
    RES_ARGS+=(-S "$d/res")
done

for f in $T/aar-test-files/*.aar; do
    [ -f "$T/aar-files/$(basename "$f")" ] && continue
    d=$T/aar/test-$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    unpack_classes "$d" $T/test-classes
done

EXTRA=$(printf '%s\n' com.gardeza.commons com.gardeza.iap "${PACKAGES[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${RES_ARGS[@]}" -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$EXTRA"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.gardeza.inventory
PROPS

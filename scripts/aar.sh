#!/usr/bin/env bash
# Called by Maven (generate-sources) with Capacitor's src/main folder. Puts each AAR's
# classes.jar on the class path (target/classes), then one Debian aapt run compiles Capacitor's
# and the AARs' res/ with the app's manifest into the R classes and the resources APK that
# Robolectric reads.
set -euo pipefail
cap=$1
t=$PWD/target
rm -rf "$t/res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/res" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
cp -r "$cap/res" "$t/res/capacitor"
res=(-S "$t/res/capacitor")
pkgs=com.getcapacitor.android
for file in "$t"/aar/*.aar; do
    aar=${file%.aar}
    name=$(basename "$aar")
    rm -rf "$aar"
    unzip -qo "$file" -d "$aar"
    # test-only AAR: surefire puts it on the test class path
    [ "$name" = monitor ] && continue
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$t/classes"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
    # androidx.viewpager's R is in src/ already
    [ "$pkg" != androidx.viewpager ] && pkgs=$pkgs:$pkg
    if [ -d "$aar/res" ]; then
        cp -r "$aar/res" "$t/res/$name"
        res+=(-S "$t/res/$name")
    fi
done
# what this aapt can't read: an attribute newer than its framework, and <id> elements
find "$t/res" -path '*/values*' -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
    -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
aapt package -f -m --non-constant-id --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$cap/assets" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$pkgs"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$cap/assets
android_custom_package=com.lanrolix.player
PROPS

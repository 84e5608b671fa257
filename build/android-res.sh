#!/bin/bash
# Run by Maven (generate-sources) from the project's root, after copy-dependencies has put
# the AARs into target/aar/main and target/aar/test.
# Unpacks each AAR's classes into the build, then makes R.java and the resource apk with
# Debian's aapt from src/main/res and the AARs' res/, and points Robolectric at them.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar/x
RES=()
PACKAGES=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$T/classes
    if [[ $aar == $T/aar/test/* ]]; then
        [ -f "$T/aar/main/$name.aar" ] && continue
        out=$T/test-classes
    fi
    dir=$T/aar/x/$name
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*'
    done
    if [ $out = $T/classes ] && [ -d "$dir/res" ]; then
        # aapt 1 does not know the <id name="x"/> shorthand
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        RES+=(-S "$dir/res")
        PACKAGES+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${RES[@]}" --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
    -J $T/generated-sources/r -F $T/instrume.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/instrume.ap_
android_custom_package=com.jaltatra.instrume
EOF

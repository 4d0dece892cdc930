#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, the test
# libraries' into target/test-classes), makes R and the resources apk with Debian's aapt, and
# writes the file through which Robolectric finds them.
set -euo pipefail
t=target
gen=$t/generated-sources/r
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$gen"
res=(-S src/main/res)
pkgs=()
for aar in $(find "$t/aars" -name '*.aar' | sort); do
    dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case "$aar" in
        */androidx/test/*) out=$t/test-classes ;;
        *) out=$t/classes
           [ -d "$dir/res" ] && res+=(-S "$dir/res")
           pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)") ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=app.messages
PROPS

#!/usr/bin/env bash
# Run by Maven in generate-sources, with the JDK's home as $1: unpacks the aars (the classes of
# the app's into target/classes, of the tests' into target/test-classes), makes R and the
# resource apk with Debian's aapt, writes the config Robolectric reads, and builds the native DSP
# stand-in.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/native" "$t/test-classes/com/android/tools"
res=() packages=()
# target/aars holds the app's aars, target/test-aars those of the tests too
for aar in "$t"/test-aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    classes=$t/test-classes
    [ -f "$t/aars/$(basename "$aar")" ] && classes=$t/classes
    if [ -f "$d/classes.jar" ]; then (cd "$classes" && jar xf "$d/classes.jar"); fi
    if [ "$classes" = "$t/classes" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
# aapt 1 does not know <id name=".."/>
sed -i 's/<id name=/<item type="id" name=/g' "$t"/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.GarnoRio.FrequenSee
END
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o "$t/native/libnativeDSP.so" stubs/nativeDSP.c -lm

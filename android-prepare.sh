#!/bin/sh
# Build step run by Maven at generate-sources: unpacks the AARs, makes R and the resources
# apk with Debian's aapt, builds native-lib for this machine and points Robolectric at them.
# Arguments: the build folder and the JDK home.
set -e
T="$1"
JH="$2"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"
RES="-S src/main/res"
PKGS=""
for a in "$T"/aars/*.aar; do
    d="${a%.aar}"
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        (cd "$d" && unzip -qo "$a")
    fi
    if [ -f "$d/classes.jar" ]; then
        (cd "$T/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES="$RES -S $d/res"
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ]; then
        PKGS="$PKGS${PKGS:+:}$p"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$PKGS"
if [ -f src/main/cpp/native-lib.c ]; then
    gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" src/main/cpp/native-lib.c -lcrypto \
        -o "$T/native/libnative-lib.so"
fi
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.jalnono.android.app.jin\n' \
    "$T/resources.ap_" "$(pwd)/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"

#!/usr/bin/env bash
# Generates what the Android toolchain would: R classes and the resource package (aapt),
# the binder interfaces (aidl) and the native stand-in library (gcc). Argument: the build directory.
set -euo pipefail
B=$1
GEN=$B/generated-sources/android
mkdir -p "$GEN" "$B/classes" "$B/native" "$B/android-test/com/android/tools"

# The AARs' classes go where the compiler and the tests find them.
res_args=() packages=()
for f in "$B"/aars/*.aar; do
    aar=${f%.aar}
    [ -d "$aar" ] && [ "$aar" -nt "$f" ] || { rm -rf "$aar"; unzip -qo "$f" -d "$aar"; }
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$B/classes" -x 'META-INF/*' 2>/dev/null || true
    [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
    packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)")
done

# Robolectric's own AARs (test scope): their classes only, for the tests.
for f in "$B"/test-aars/*.aar; do
    [ -f "$B/aars/$(basename "$f")" ] && continue
    unzip -p "$f" classes.jar > "$B/test-aars/classes.tmp"
    unzip -qo "$B/test-aars/classes.tmp" -d "$B/android-test" -x 'META-INF/*' 2>/dev/null || true
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$GEN" -F "$B/resources.ap_"

for a in $(find src/main/aidl -name '*.aidl' 2>/dev/null); do
    aidl -Isrc/main/aidl -o"$GEN" "$a"
done

for c in stubs/native/*.c; do
    [ -f "$c" ] || continue
    gcc -shared -fPIC -O1 -o "$B/native/lib$(basename "$c" .c).so" "$c"
done

cat > "$B/android-test/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.seltatro.ruulaitv
PROPS

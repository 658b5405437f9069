#!/usr/bin/env bash
# Build steps Maven has no plugin for here: unpack the AARs that maven-dependency-plugin copied,
# make R and the resource apk with Debian's aapt, the AIDL stubs with Debian's aidl, and the
# native stand-ins in stubs/native with gcc. Called by the pom with the target directory.
set -euo pipefail
shopt -s nullglob
target=$1
classes=$target/classes
gen=$target/generated-sources
mkdir -p "$classes" "$gen/r" "$gen/aidl" "$target/native" "$classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

for f in $(find src/main/aidl -name '*.aidl' ! -path '*/android/graphics/*'); do
    aidl -Isrc/main/aidl -o "$gen/aidl" "$f"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen/r" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --auto-add-overlay --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for src in stubs/native/*.c; do
    gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/lib$(basename "$src" .c).so" "$src"
done

cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.torvirel.aidl
PROPS

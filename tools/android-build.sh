#!/usr/bin/env bash
# Run by Maven in generate-sources, with the build directory as its argument. Puts the classes of
# the support libraries' AARs (copied by maven-dependency-plugin) on the compile and test class
# paths, then has aapt make R, for the app and each library package that reads its own R, and the
# resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1
library_res=()
library_packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target"/aar/$scope/*.aar; do
        name=$(basename "$aar" .aar)
        # The test copy repeats the runtime AARs, whose classes are in target/classes already.
        [ "$scope" = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
        unpacked=$target/aar/unpacked/$name
        rm -rf "$unpacked"
        mkdir -p "$unpacked"
        (cd "$unpacked" && jar xf "$aar")
        [ -f "$unpacked/classes.jar" ] && (cd "$classes" && jar xf "$unpacked/classes.jar")
        if [ "$scope" = main ]; then
            [ -n "$(ls -A "$unpacked/res" 2>/dev/null)" ] && library_res+=(-S "$unpacked/res")
            if [ -s "$unpacked/R.txt" ]; then
                library_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml")")
            fi
        fi
    done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${library_res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${library_packages[*]}")" \
    -F "$target/resources.apk"

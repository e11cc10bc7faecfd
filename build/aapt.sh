#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aars into target/classes, then makes
# R for the app and for each library with aapt, and the resource table Robolectric reads.
set -euo pipefail
framework="$1"
mkdir -p target/classes target/generated-sources/r
res=()
packages=()
for aar in target/aars/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$framework" -J target/generated-sources/r -F target/resources.ap_ \
    ${extra:+--extra-packages "$extra"}
# The app's own Manifest.java already holds the permission that aapt writes it for.
rm -f target/generated-sources/r/com/valritix/fflauncher2/Manifest.java

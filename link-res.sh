#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (it puts none on a class path): their classes go
# beside the app's (test-only ones beside the tests'), and Debian's aapt links the app's resources and
# assets with theirs into target/resources.ap_, writing the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
pkgs=()
for a in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
    [ -f "$a" ] || continue
    d="$t/aar/$(basename "$a" .aar)"
    case "$a" in */test/*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    [ "$out" = "$t/classes" ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
        # aapt 10 knows no aapt2-only <id name="x"/>
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -m -F "$t/resources.ap_" -J "$t/generated-sources/r" \
    --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

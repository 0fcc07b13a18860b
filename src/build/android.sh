#!/usr/bin/env bash
# Puts the Support Library AARs on the class path and makes R with Debian's aapt.
# Maven copies the AARs to <target>/aars/<scope>/; this unpacks each one, adds its classes.jar
# (and libs/*.jar) to target/classes (test-scope ones to target/test-classes), and links the app's
# resources with every AAR's res/ into R.java files and the resource package Robolectric reads.
set -euo pipefail
target=$1
gen=$2
unpacked=$target/aars-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$gen"

libres=()
packages=()
for aar in "$target"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=$unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes"
    done
    if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        libres+=("$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# aapt takes the first match from the left, so a library comes before the libraries it uses.
order=(preference-v7 appcompat-v7 recyclerview-v7 coordinatorlayout support-compat)
sorted=()
for name in "${order[@]}"; do
    for res in "${libres[@]}"; do
        case $res in */*"$name"-*/res) sorted+=(-S "$res") ;; esac
    done
done
for res in "${libres[@]}"; do
    case " ${sorted[*]} " in *" $res "*) ;; *) sorted+=(-S "$res") ;; esac
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${sorted[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$gen" \
    -F "$target/resources.ap_"

#!/usr/bin/env bash
# Run by Maven (exec, generate-sources) after maven-dependency-plugin has copied the AARs:
# unpacks their classes onto the class paths (main AARs into target/classes, test-only ones into
# target/test-classes), then compiles the app's and the libraries' resources with Debian's aapt
# into target/resources.apk for Robolectric, and compiles the libraries' R classes. The app's own
# R.java is hand-written and stays; aapt's copy of it is dropped.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen" "$T/fw-extra"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes"

res=(); pkgs=()
for f in "$T"/aars/all/*.aar; do
    n=$(basename "$f" .aar); d="$T/aar/$n"
    unzip -qo "$f" -d "$d"
    out="$T/test-classes"; [ -f "$T/aars/main/$n.aar" ] && out="$T/classes"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 takes <item type="id" name="x"/> where aapt2 also takes <id name="x"/>.
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' || true
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done

# framework-res.apk is API 29; androidx.core names a newer framework attribute, android:lStar.
# Declare it in a small extra "android" package, with its public id from android.R in the
# android-all jar (Robolectric uses the real SDK 35 values at run time).
mkdir -p "$T/fw-extra/res/values"
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$T/fw-extra/AndroidManifest.xml"
id=$(javap -constants -cp "$T/android-all.jar" 'android.R$attr' | sed -n 's/.* lStar = \([0-9]*\);/\1/p')
printf '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x%08x"/></resources>\n' "$id" \
    > "$T/fw-extra/res/values/values.xml"
# aapt warns once per framework resource past API 29; its output is shown only when it fails.
aapt package -f -x -M "$T/fw-extra/AndroidManifest.xml" -S "$T/fw-extra/res" -I "$FW" -F "$T/fw-extra.apk" > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$FW" -I "$T/fw-extra.apk" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$T/gen" -F "$T/resources.apk" > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }
rm "$T/gen/com/solvivio/app/R.java"
find "$T/gen" -name R.java > "$T/gen/sources.txt"
javac -nowarn -d "$T/classes" @"$T/gen/sources.txt"

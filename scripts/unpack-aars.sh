#!/usr/bin/env bash
# Puts the AARs in AAR_DIR where compile and tests see them, as the Android build does: the
# classes of each classes.jar, and an R class made from each R.txt, in the package that the AAR's
# AndroidManifest.xml names.
# Usage: unpack-aars.sh AAR_DIR CLASSES_DIR
set -euo pipefail
aars=$(cd "$1" && pwd)
mkdir -p "$2"
classes=$(cd "$2" && pwd)
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
for aar in "$aars"/*.aar; do
    dir="$work/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar" classes.jar R.txt AndroidManifest.xml)
    if [ -f "$dir/classes.jar" ]; then
        (cd "$classes" && jar xf "$dir/classes.jar")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        mkdir -p "$work/r/$pkg"
        # R.txt lines: "int drawable name 0x7f080001" or "int[] styleable Name { 0x7f030001, ... }".
        sort -s -k2,2 "$dir/R.txt" | awk -v pkg="$pkg" '
            BEGIN { print "package " pkg ";"; print "public final class R {" }
            $2 != type { if (type != "") print "}"; type = $2; print "public static final class " type " {" }
            { value = $4; for (i = 5; i <= NF; i++) value = value " " $i
              print "public static " $1 " " $3 " = " value ";" }
            END { if (type != "") print "}"; print "}" }' > "$work/r/$pkg/R.java"
    fi
done
if [ -d "$work/r" ]; then
    javac -nowarn -d "$classes" $(find "$work/r" -name R.java)
fi

#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml). Unpacks the AARs that Maven copied to target/aar, links
# their resources with src/main/res through Debian's aapt, writes an R class for each library
# package, checks the hand-written R.java against the ids that aapt assigned, and points Robolectric
# at the packaged resources.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar/unpacked $T/aapt $T/generated-sources/library-r
mkdir -p $T/aapt $T/classes $T/test-classes/com/android/tools $T/generated-sources/library-r

unpack_classes() { # aar folder, destination
    unzip -qo "$1/classes.jar" -d "$2"
    for jar in "$1"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$2"; done
    return 0
}

res_args=()
for aar in $T/aar/main/*.aar; do
    dir=$T/aar/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    unpack_classes "$dir" $T/classes
    [ -d "$dir/res" ] || continue
    # Four things in these AARs that aapt 1 rejects, each rewritten into a form it reads.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
        -e 's|<dimen name="\([^"]*\)">\([-0-9.]*%\)</dimen>|<item type="dimen" format="fraction" name="\1">\2</item>|g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
    res_args+=(-S "$dir/res")
done
# Test-only AARs (androidx.test) bring classes alone.
for aar in $T/aar/test/*.aar; do
    [ -e "$T/aar/main/$(basename "$aar")" ] && continue
    dir=$T/aar/unpacked/test/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    unpack_classes "$dir" $T/test-classes
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/aapt --output-text-symbols $T/aapt -F $T/resources.ap_

# The app's own R is the hand-written one: each of its ids must be the one aapt assigned.
awk 'FNR == NR { if ($1 == "int") id[$2 " " $3] = $4; next }
     /static final class/ { type = $5 }
     /public static int / { value = $6; sub(";", "", value)
         if (id[type " " $4] != value) { print "R.java: " type "." $4 " is " value ", aapt assigned " id[type " " $4]; bad = 1 } }
     END { exit bad }' $T/aapt/R.txt src/main/java/io/github/melneto/littlepainter/R.java

# Each library's R holds the names of its own R.txt with the values that aapt assigned; names that
# no linked library defines any more are left out.
for rtxt in $T/aar/unpacked/*/R.txt; do
    dir=$(dirname "$rtxt")
    [ -s "$rtxt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    out=$T/generated-sources/library-r/${pkg//.//}
    mkdir -p "$out"
    awk -v pkg="$pkg" '
        FNR == NR { value = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value); merged[$2 " " $3] = value; next }
        ($2 " " $3) in merged { fields[$2] = fields[$2] "        public static " $1 " " $3 " = " merged[$2 " " $3] ";\n" }
        END {
            print "package " pkg ";\n\npublic final class R {"
            for (type in fields) print "    public static final class " type " {\n" fields[type] "    }"
            print "}"
        }' $T/aapt/R.txt "$rtxt" > "$out/R.java"
done

echo "android_resource_apk=$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties

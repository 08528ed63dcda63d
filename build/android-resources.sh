#!/usr/bin/env bash
# Prepares Android libraries (AARs) and resources for a plain Maven + Robolectric build.
#   1. unpacks every AAR listed by maven-dependency-plugin:build-classpath (in Maven's order)
#   2. copies each AAR's classes.jar (and libs/*.jar) into target/classes (compile/runtime AARs)
#      or target/test-classes (test-only AARs), so javac and surefire see them
#   3. runs Debian's aapt over the app's res/ plus every AAR's res/, generating R.java for the app
#      package and every library package, and the resource APK Robolectric loads
# usage: android-resources.sh BASEDIR BUILDDIR MAIN_AAR_LIST ALL_AAR_LIST APP_PACKAGE EXTRA_R_PACKAGES
set -euo pipefail
BASE=$1; OUT=$2; MAIN_LIST=$3; ALL_LIST=$4; APP_PKG=$5; EXTRA_PKGS=${6:-}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
A=$OUT/android                 # scratch dir
mkdir -p "$A/aar" "$OUT/classes" "$OUT/test-classes" "$OUT/generated-sources/r"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

split() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }
main_aars=$(split "$MAIN_LIST")
all_aars=$(split "$ALL_LIST")

# packages of the R classes a jar's bytecode refers to (AARs ship no R classes; aapt must make them)
lib_rrefs() {
  { unzip -p "$1" '*.class' 2>/dev/null || true; } | { grep -aoE '([A-Za-z0-9_]+/)+R\$[a-z]+' || true; } \
    | sed 's#/R\$.*##' | tr / . | sort -u | tr '\n' ' '
}
res_args=(); rrefs=""
for aar in $all_aars; do
  v=$(basename "$(dirname "$aar")"); a=$(basename "$(dirname "$(dirname "$aar")")")
  g=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")
  d=$A/aar/$g-$a-$v
  if [ ! -f "$d/.stamp" ] || [ "$aar" -nt "$d/.stamp" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    if printf '%s\n' $main_aars | grep -qxF "$aar"; then dest=$OUT/classes; else dest=$OUT/test-classes; fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
    # aapt (v1) does not know aapt2's <id name="x"/> shorthand (lifecycle 2.3, savedstate 1.1)
    if [ -d "$d/res" ]; then
      { grep -rlE '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    fi
    touch "$d/.stamp"
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  # R classes that the library's bytecode refers to (library R classes are not shipped in AARs)
  [ -f "$d/classes.jar" ] && rrefs+=" $(lib_rrefs "$d/classes.jar")"
done

# up to date? (same AAR lists as last time, no resource/manifest/script newer than the APK)
APK=$A/resources.ap_
if [ -f "$APK" ] && [ -f "$A/last-aars.txt" ] && cmp -s "$ALL_LIST" "$A/last-aars.txt" \
   && [ -d "$OUT/generated-sources/r/$(echo "$APP_PKG" | tr . /)" ] \
   && [ -z "$(find "$MANIFEST" "$APP_RES" "$APP_ASSETS" "$0" -newer "$APK" -print -quit 2>/dev/null)" ]; then
  echo "android-resources: up to date"
  exit 0
fi

# aapt (v1) has no "navigation" resource type: stage the app's res/, moving navigation/*.xml to
# xml/ and rewriting @navigation/ references; R.navigation is added back as an alias below.
S=$A/res; rm -rf "$S"; mkdir -p "$S"
[ -d "$APP_RES" ] && cp -r "$APP_RES"/. "$S"/
navs=()
if [ -d "$S/navigation" ]; then
  mkdir -p "$S/xml"
  for f in "$S"/navigation/*.xml; do navs+=("$(basename "$f" .xml)"); mv "$f" "$S/xml/"; done
  rmdir "$S/navigation"
fi
{ grep -rlF '@navigation/' "$S" || true; } | xargs -r sed -i 's#@navigation/#@xml/#g'

# R packages: every library package whose R its classes (or the app) use, plus configured extras
extra=$(printf '%s\n' ${rrefs} $(echo "$EXTRA_PKGS" | tr ':,' '  ') | grep -v '^$' | grep -vxF "$APP_PKG" | grep -vE '^(android|com\.android\.internal)(\.|$)' | sort -u | paste -sd: -)

echo "$extra" > "$A/extra-packages.txt"; echo "${res_args[*]}" > "$A/res-args.txt"
asset_args=(); [ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$S" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$OUT/generated-sources/r" \
  --custom-package "$APP_PKG" \
  --extra-packages "$extra" \
  -F "$A/resources.ap_"

# add R.navigation (same ids as the staged R.xml entries) to the app's R
if [ ${#navs[@]} -gt 0 ]; then
  r=$OUT/generated-sources/r/$(echo "$APP_PKG" | tr . /)/R.java
  names=" ${navs[*]} "
  awk -v names="$names" '
    /public static final class xml \{/ { inxml=1 }
    inxml && /^    }/ { inxml=0 }
    inxml && match($0, /int [A-Za-z0-9_]+=/) { n=substr($0, RSTART+4, RLENGTH-5); if (index(names, " " n " ")) alias = alias $0 "\n" }
    { lines[NR]=$0 }
    END { for (i=1; i<NR; i++) print lines[i];
          printf "    public static final class navigation {\n%s    }\n", alias; print lines[NR] }
  ' "$r" > "$r.tmp" && mv "$r.tmp" "$r"
fi
cp "$ALL_LIST" "$A/last-aars.txt"
echo "android-resources: $(echo "$all_aars" | wc -w) AARs, ${#res_args[@]} res args, R packages: $APP_PKG:$extra"

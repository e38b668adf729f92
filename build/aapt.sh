#!/usr/bin/env bash
# Unpacks the AAR dependencies and makes R and target/resources.ap_ with Debian's aapt.
set -e
T=target
mkdir -p $T/aar $T/generated-sources/r
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar)
  if [ ! -d "$T/aar/$n" ]; then mkdir -p "$T/aar/$n"; (cd "$T/aar/$n" && jar xf "../../aars/$n.aar"); fi
done
pk=$(for m in $T/aar/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1; done | sort -u | paste -sd: -)
res=()
for r in $T/aar/*/res; do [ -d "$r" ] && res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay --extra-packages "$pk" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
# Test-only AARs (androidx.test): their classes.jar goes on the test class path (see pom.xml).
mkdir -p $T/test-aar
for a in $T/test-aars/*.aar; do
  [ -f "$a" ] || continue
  n=$(basename "$a" .aar)
  if [ ! -f "$T/test-aar/$n.jar" ]; then
    (cd $T/test-aar && jar xf "../test-aars/$n.aar" classes.jar && mv classes.jar "$n.jar")
  fi
done

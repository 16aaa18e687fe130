#!/usr/bin/env bash
# Does here what Gradle's Android plugin does for the app (Maven runs it in generate-sources):
# fetches Capacitor Android 6.2.2 from npm, unpacks the AARs Maven copied to target/aars into
# target/classes, links all resources with aapt2 into target/resources.ap_ and the R classes, and
# writes the test_config.properties that Robolectric reads. The committed R classes keep their
# numeric ids through aapt2's stable ids.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=$T/capacitor/package/capacitor/src/main
PKG=zw.cmf.wordconnect

if [ ! -d "$CAP" ]; then
  mkdir -p "$T/capacitor"
  (cd "$T/capacitor" && npm pack --silent @capacitor/android@6.2.2 >/dev/null && tar xzf capacitor-android-6.2.2.tgz)
fi

rm -rf "$T/aar" "$T/flat" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/flat" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
flats=() extra=(com.getcapacitor.android)
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$T/classes"; done
  extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "$T/flat/$n.zip"; flats+=("$T/flat/$n.zip"); fi
done
aapt2 compile --dir "$CAP/res" -o "$T/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"

# Stable ids from the committed R classes: "package:type/name = 0x..." (style names with '.').
for r in src/main/java/$(echo $PKG | tr . /)/R.java src/main/java/androidx/coordinatorlayout/R.java; do
  awk -v p=$PKG '/static final class/ { t = $5 }
    t != "styleable" && /public static int [A-Za-z_0-9]+ *= *[0-9]+;/ {
      n = $4; v = $6; sub(/;/, "", v); if (t == "style") gsub(/_/, ".", n)
      printf "%s:%s/%s = 0x%08x\n", p, t, n, v }' "$r"
done > "$T/stable-ids.txt"

aapt2 link -o "$T/resources.ap_" -I "$T/android-all-14.jar" --manifest src/main/AndroidManifest.xml \
  --stable-ids "$T/stable-ids.txt" --auto-add-overlay --warn-manifest-validation --java "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -A src/main/assets -A "$CAP/assets" \
  "${flats[@]}" -R "$T/flat/capacitor.zip" -R "$T/flat/app.zip" 2>&1 | grep -v "Unknown chunk type" || true
[ -f "$T/resources.ap_" ]
# The committed R classes stand in for these two.
rm "$T/generated-sources/r/$(echo $PKG | tr . /)/R.java" "$T/generated-sources/r/androidx/coordinatorlayout/R.java"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"

#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:  aapt.sh <basedir> <build-dir> <framework-res.apk>
# Inputs : <build-dir>/aar-files/{main,test}/<groupId>.<artifactId>.aar  (maven-dependency-plugin, initialize)
#          src/main/AndroidManifest.xml, src/main/res, src/main/assets (optional)
# Outputs: <build-dir>/aars/<name>/...                     unzipped main AARs
#          <build-dir>/aar-classes/       classes.jar (+libs/*.jar) of every main AAR  -> compile + test class path
#          <build-dir>/aar-test-classes/  classes of every test-scope AAR (androidx.test:monitor) -> test class path
#          <build-dir>/generated-sources/r/**/R.java       app package + every library package with resources
#          <build-dir>/resources.ap_                       binary resource apk for Robolectric
#          <build-dir>/test-classes/com/android/tools/test_config.properties
set -euo pipefail
BASE=$1; OUT=$2; FRAMEWORK=$3
PKG=com.belsaro
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
AARS=$OUT/aars; FLAT=$OUT/aapt2-flat; GEN=$OUT/generated-sources/r; APK=$OUT/resources.ap_
command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# 1. unzip AARs, merge their classes into the class path, compile their res (only when the AAR set changed)
stamp=$OUT/aars.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$OUT/aar-files" -name '*.aar' -newer "$stamp" -print -quit)" ]; then
  rm -rf "$AARS" "$FLAT" "$OUT/aar-classes" "$OUT/aar-test-classes"
  mkdir -p "$AARS" "$FLAT" "$OUT/aar-classes" "$OUT/aar-test-classes"
  for scope in main test; do
    dest=$OUT/aar-classes; [ $scope = test ] && dest=$OUT/aar-test-classes
    for aar in "$OUT"/aar-files/$scope/*.aar; do
      [ -f "$aar" ] || continue
      n=$(basename "$aar" .aar); d=$AARS/$n; mkdir -p "$d"
      unzip -qo "$aar" -d "$d"
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
      done
      if [ $scope = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        aapt2 compile --dir "$d/res" -o "$FLAT/$n.zip"
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 > "$FLAT/$n.pkg"
      fi
    done
  done
  touch "$stamp"
fi

# 2. compile app res and link everything: libraries first, app last (later overlays win)
rm -f "$FLAT/app.zip"
aapt2 compile --dir "$RES" -o "$FLAT/app.zip"
libs=(); for z in "$FLAT"/*.zip; do [ "$(basename "$z")" = app.zip ] || libs+=(-R "$z"); done
extra=$(cat "$FLAT"/*.pkg | grep -v "^$PKG\$" | sort -u | paste -sd: -)
rm -rf "$GEN.tmp"; mkdir -p "$GEN.tmp"
assets_arg=(); [ -d "$ASSETS" ] && assets_arg=(-A "$ASSETS")
aapt2 link -o "$APK" -I "$FRAMEWORK" --manifest "$MANIFEST" \
  "${libs[@]}" -R "$FLAT/app.zip" "${assets_arg[@]}" \
  --auto-add-overlay --no-version-vectors \
  --java "$GEN.tmp" --custom-package "$PKG" --extra-packages "$extra"

rm -rf "$GEN" && mv "$GEN.tmp" "$GEN"

# 3. tell Robolectric where manifest / resource apk are (what the Android Gradle plugin writes;
#    Robolectric 4.18.1's DefaultManifestFactory reads only these three keys; assets ride in the apk via -A)
TC=$OUT/test-classes/com/android/tools
mkdir -p "$TC"
cat > "$TC/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$PKG
PROPS
echo "aapt2: R.java for $PKG + $(echo "$extra" | tr ':' '\n' | wc -l) library packages -> $GEN; resource apk $APK"

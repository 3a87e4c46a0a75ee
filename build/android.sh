#!/usr/bin/env bash
# Android steps of the Maven build (called by exec-maven-plugin):
#   android.sh aars <basedir> <build dir>  (initialize)       unzip every AAR copied by maven-dependency-plugin
#        into target/aars/{main,test}/**/<name>/ and explode its classes.jar + libs/*.jar into
#        target/classes (main) or target/test-classes (test) -- both dirs are on every class path.
#   android.sh aapt <basedir> <build dir>  (generate-sources) aapt (v1) app + AAR res -> target/resources.ap_,
#        R.java for the app package and every AAR package, merged assets, Robolectric test_config.properties.
set -euo pipefail
MODE=$1; BASE=$2; T=$3

if [ "$MODE" = aars ]; then
  for scope in main test; do
    [ "$scope" = main ] && dest="$T/classes" || dest="$T/test-classes"
    mkdir -p "$dest"
    find "$T/aars/$scope" -name '*.aar' 2>/dev/null | sort | while IFS= read -r aar; do
      d="${aar%.aar}"; rm -rf "$d"; mkdir -p "$d"
      unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
      done
    done
  done
  echo "aars: $(find "$T/aars" -name '*.aar' | wc -l) AARs exploded into classes/ and test-classes/"
  exit 0
fi
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aar-res" "$T/generated-sources/r" "$T/merged-assets" "$T/resources.ap_"
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/merged-assets" "$T/test-classes/com/android/tools"

# 1. every unpacked AAR (target/aars/{main,test}/<group path>/<artifact>/<version>/) that has res/
S=(); PKGS=()
i=0
while IFS= read -r man; do
  d=$(dirname "$man"); i=$((i+1))
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$man" | head -1)
  if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/merged-assets/"; fi
  if [ ! -d "$d/res" ]; then continue; fi
  out="$T/aar-res/$i"; cp -r "$d/res" "$out"
  # aapt v1 does not know aapt2's <id name=".."/> shorthand
  find "$out" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' \
      -e 's#<item name="android:lStar">[^<]*</item>##g' {} +
  find "$out" -name '*.xml' -exec sed -i -E 's#android:lStar="[^"]*"##g' {} +   # API 31 attr, not in API 29 framework-res
  # framework-res is API 29: API 31+ resource variants name attrs it lacks (e.g. splash screen attrs)
  find "$out" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  # with several -S dirs aapt keeps only the first file of a given path: make values files unique
  for f in "$out"/values*/values.xml; do if [ -f "$f" ]; then mv "$f" "${f%values.xml}values-aar$i.xml"; fi; done
  S+=(-S "$out")
done < <(find "$T/aars" -name AndroidManifest.xml | sort)

if [ -d "$BASE/src/main/assets" ]; then cp -r "$BASE/src/main/assets/." "$T/merged-assets/"; fi
# project packages that the code uses as <package>.R (it was several modules, each with its own R)
PKGS+=(com.drarevik.common com.drarevik.pratices com.drarevik.share com.drarevik.shm.parent com.tortetra.base
       com.tortetra.biz.user com.tortetra.muhome com.tortetra.navigation com.tortetra.network com.tortetra.photo_emo
       com.tortetra.res com.tortetra.ui com.tortetra.zalretia)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

# 2. one aapt run: app res first (wins over libraries), fixed ids from res/values/public.xml
"$AAPT" package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${S[@]}" \
    -A "$T/merged-assets" -I "$FW" -J "$T/generated-sources/r" --extra-packages "$EXTRA" \
    -F "$T/resources.ap_" 2>&1 | grep -v "has no default translation" || true
[ -f "$T/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

# 3. Robolectric binary-resources config (absolute paths; must be on the test class path)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
EOF
echo "aapt: $(find "$T/generated-sources/r" -name R.java | wc -l) R.java files, $(( ${#S[@]} / 2 )) AAR res dirs"

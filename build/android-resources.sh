#!/bin/bash
# Puts the AARs' classes on the class paths and compiles the resources with Debian's aapt:
# the library R classes go to generated-sources/r, the resource table to fenlezo.ap_, and
# Robolectric is told where both are. Called by Maven at generate-sources with the build dir.
set -e
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/aapt" "$T/generated-sources/r"

unpack() { # aar, classes dir
  local name; name=$(basename "$1" .aar)
  local d="$T/aar/$name"
  [ -f "$d/.done" ] && return 0
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$1" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$d" || [ $? = 11 ]
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d "$2" || [ $? = 11 ]; }
  done
  if [ -d "$d/res" ]; then # aapt v1 of Android 10 reads neither aapt2's <id/> shorthand nor android:lStar
    grep -rl '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    grep -rl 'android:lStar' "$d/res" | xargs -r sed -i -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' -e 's#android:lStar#android_lStar#g'
  fi
  touch "$d/.done"
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

# The manifest aapt compiles into the table: the app's, plus the ComponentActivity that
# ui-test-manifest declares for createComposeRule().
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$B/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"

res=() pkgs=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
rm -rf "$T/aapt/gen"; mkdir -p "$T/aapt/gen"
aapt package -f --auto-add-overlay --no-version-vectors -M "$T/aapt/AndroidManifest.xml" \
  -S "$B/src/main/res" "${res[@]}" -I "$FW" -m -J "$T/aapt/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/fenlezo.ap_"
# The app's own R is the given src/main/java/com/fenlezo/R.java; aapt's copy is left out.
rm -f "$T/aapt/gen/com/fenlezo/R.java"
rm -rf "$T/generated-sources/r"; cp -r "$T/aapt/gen" "$T/generated-sources/r"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/fenlezo.ap_
android_merged_manifest=$T/aapt/AndroidManifest.xml
android_custom_package=com.fenlezo
PROPS

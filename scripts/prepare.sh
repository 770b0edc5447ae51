#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs and jars that the pom copied into target/libs
# (target/test-libs for the tests) onto the class paths, and compiles the app's resources with
# those of Capacitor and the AARs, using Debian's aapt, into the apk that Robolectric reads
# (target/resources.ap_) and the R classes of the libraries (target/generated-sources/r).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
GEN=$T/generated-sources/r
rm -rf "$T/aar" "$GEN" "$T/framework-extra" "$T/assets"
mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes" "$T/framework-extra/res/values" "$T/assets"
# The apk carries the app's assets and Capacitor's own (native-bridge.js).
cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"

res=() packages=com.getcapacitor.android:com.capacitorjs.plugins.pushnotifications
for lib in "$T"/libs/* "$T"/test-libs/*; do
  [ -f "$lib" ] || continue
  out=$T/classes
  [[ $lib == "$T"/test-libs/* ]] && out=$T/test-classes
  case "$lib" in
    *.jar) unzip -qo "$lib" -d "$out" ;;
    *.aar)
      dir=$T/aar/$(basename "$lib" .aar)
      unzip -qo "$lib" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
      done
      if [ -d "$dir/res" ]; then
        # aapt1 knows no <id name="x"/>, only <item type="id" name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' \
          -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
      fi
      if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      fi ;;
  esac
done

# framework-res.apk is API 29's and lacks attributes of API 31 that androidx.core and
# core-splashscreen use: a package "android" that holds only those, under their real ids, is given
# beside it.
cat > "$T/framework-extra/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$T/framework-extra/res/values/public.xml" <<'XML'
<resources>
    <attr name="windowSplashScreenBackground" format="color"/>
    <attr name="windowSplashScreenAnimatedIcon" format="reference"/>
    <attr name="windowSplashScreenAnimationDuration" format="integer"/>
    <attr name="windowSplashScreenIconBackgroundColor" format="color"/>
    <attr name="lStar" format="float"/>
    <public type="attr" name="windowSplashScreenBackground" id="0x0101062c"/>
    <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d"/>
    <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e"/>
    <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$T/framework-extra/AndroidManifest.xml" -S "$T/framework-extra/res" \
  -F "$T/framework-extra.apk"

status=0
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" -I "$T/framework-extra.apk" -S src/main/res -S "$CAP/res" "${res[@]}" \
  -A "$T/assets" --extra-packages "$packages" -J "$GEN" -F "$T/resources.ap_" \
  > "$T/aapt.log" 2>&1 || status=$?
grep -v -e 'is beyond type entryCount' -e 'entry count inconsistent' -e 'is larger than entry count' \
  -e 'Package not found for resource #0101' "$T/aapt.log" || true
[ "$status" -eq 0 ]
# The app's R.java is committed, with its ids fixed by res/values/public.xml.
mv "$GEN/one/selma/app/R.java" "$T/R-aapt.java"

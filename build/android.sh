#!/usr/bin/env bash
# Does the Android build steps that Maven has no plug-in for (see pom.xml): unpacks the AARs that
# copy-dependencies put in target/aars, puts their classes into target/classes, and links the app's
# res/ with every AAR's res/ through Debian's aapt into target/app.ap_ (read by Robolectric) and the
# libraries' R classes. The app's own R stays src/main/java's R.java, pinned by res/values/public.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/aapt
mkdir -p $T/aar $T/classes $T/generated-sources/aapt
res=()
pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
# aapt 1 with the Android 10 framework can't read a few newer forms in the libraries' resources
find $T/aar -path '*/res/*' -name '*.xml' -print0 | xargs -0 sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
  -e '/<item name="android:clipToOutline">/d' \
  -e 's|@android:color/system_[a-z0-9_]*|#FF808080|g' \
  -e 's|@android:dimen/system_app_widget_background_radius|16dp|g'
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/aapt -F $T/app.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $T/generated-sources/aapt/com/callabex/servocontrol/R.java

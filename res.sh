#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs were copied to target/aar-files:
# unpack AARs, put their classes into target/classes, compile resources with aapt (v1),
# generate R classes for the library packages, and write Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target PKG=com.drasator.mahjong FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=() P=()
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] && S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt1 knows neither <id name=..> nor a format on an android: attr inside declare-styleable
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
# aapt1 rejects forward @id/ references inside library layouts: declare every library id up front
mkdir -p $T/aar/ids/values
{ echo '<resources>'; cat $T/aar/*/R.txt | sed -n 's/^int id \([^ ]*\) .*/<item type="id" name="\1"\/>/p' | sort -u
  echo '</resources>'; } > $T/aar/ids/values/ids.xml
# framework-res here is API 29: it has no android:dataExtractionRules (API 31), so aapt gets a copy
# of the manifest without it; Robolectric reads the real one
sed 's/ *android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -I $FW \
  -S src/main/res "${S[@]}" -S $T/aar/ids -A src/main/assets -F $T/resources.ap_ \
  -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${P[*]}")"
rm $T/generated-sources/r/${PKG//.//}/R.java   # the app keeps its hand-written R
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" $PKG \
  > $T/test-classes/com/android/tools/test_config.properties

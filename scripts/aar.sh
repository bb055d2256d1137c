#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their
# resources are made readable for Debian's aapt (aapt1) and linked with the app's into R.java and
# target/resources.ap_, which Robolectric reads through test_config.properties.
set -eu
cd "$(dirname "$0")/.."
t=target; rm -rf $t/aar/x $t/generated-sources/r; mkdir -p $t/aar/x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
S=(); P=()
for a in $t/aar/*.aar; do
  d=$t/aar/x/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
done
# material's <macro> values, substituted where they are used
grep -ho '<macro name="[^"]*">[^<]*' $t/aar/x/*/res/values/values.xml | sed 's#<macro name="\([^"]*\)">\(.*\)#s|@macro/\1\\b|\2|g#' > $t/aar/macros.sed
for d in $t/aar/x/*; do
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v3[1-9]* "$d"/res/*-v[4-9][0-9]*
  grep -rlE '<id |<macro|@macro/|format=[^ ]* name="android:|"@id/|%</dimen>|android:lStar' "$d/res" | xargs -r sed -i -E -f $t/aar/macros.sed -e '/<macro /d
    s#<id name=("[^"]*")( ?/>|>[^<]*</id>)#<item type="id" name=\1/>#g
    s#(<attr) format="[^"]*" (name="android:)#\1 \2#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g
    s#"@id/#"@+id/#g; s#<dimen name=("[^"]*")>([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name=\1>\2</item>#
    /<attr name="android:lStar"/d'
  S+=(-S "$d/res"); P+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${S[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
r=$(grep -rl ColorStateListItem_lStar $t/generated-sources/r)
sed -i -E '/ColorStateListItem_android_lStar/d; s/^(.*)ColorStateListItem_lStar = ([0-9]+);/&\n\1ColorStateListItem_android_lStar = \2;/' $r
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.renvavo.orfun\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties

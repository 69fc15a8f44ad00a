#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unzips each AAR's classes onto the class paths,
# makes R for the app and every AAR with Debian's aapt, and points Robolectric at the result.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r $t/test-classes/com/android/tools

unjar() {
  for a in $t/aars/$1/*.aar; do
    [ -f "$a" ] || continue
    d=$t/aar/$(basename "$a" .aar)
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
  done
}
unjar main $t/classes
unjar test $t/test-classes

res=()
pkgs=com.ELVILIA.aigxPractice.rtcsdk
for d in $t/aar/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets \
  -F $t/resources.ap_ -J $t/generated-sources/r --extra-packages "$pkgs"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ELVILIA.aigxPractice\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties

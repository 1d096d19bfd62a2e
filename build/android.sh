#!/bin/sh
# Puts the AARs' classes on the class path (target/classes) and links the app's and the AARs'
# resources with aapt into R.java (target/generated-sources/r) and target/resources.ap_,
# which Robolectric reads. Run by Maven in generate-sources, after copy-dependencies has put the
# AARs into target/aars.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-sources/r
res="" pkgs=""
for aar in target/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  # Debian's aapt reads an id only in its <item type="id"> form.
  [ -d "$d/res/values" ] && sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
rm -f target/classes/META-INF/MANIFEST.MF
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J target/generated-sources/r -F target/resources.ap_

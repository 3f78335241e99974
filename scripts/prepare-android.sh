#!/bin/sh
# Runs in generate-sources: puts the classes of every unpacked AAR on the class path and compiles
# the app's resources together with the AARs' resources into R sources and a resource package
# that Robolectric loads.
set -e
T=target
mkdir -p $T/classes/com/android/tools $T/generated-sources/r
S="-S src/main/res"
P=""
for a in $T/aar/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ]; then
    # Debian's aapt refuses <id name=".."/>; the same id as an item passes.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    case "$d" in *support-*|*/runtime-1.1.1|*/viewmodel-1.1.1) ;; *) S="$S -S $d/res"; P="$P:$pkg";; esac
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" \
  -J $T/generated-sources/r -F $T/app.ap_
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.lt.box
PROPS

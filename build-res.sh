#!/bin/bash
# Unpacks the AARs' classes into the build's classes, then has aapt make R and the resource apk.
# Argument: the build folder (default target).
set -e
cd "$(dirname "$0")"
T=$(mkdir -p ${1:-target} && cd ${1:-target} && pwd); mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES="-S src/main/res"; PKGS="com.renvivex.module.user.ui:com.renvivex.module.social.ui.discussion"
for a in $T/aar/*.aar; do rm -rf "${a%.aar}"; mkdir -p "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; done
for d in $T/aar/*/; do
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo $d/classes.jar -x 'META-INF/*' || true)
  for j in $d/libs/*.jar; do [ -f "$j" ] && (cd $T/classes && unzip -qo $j -x 'META-INF/*' || true); done
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then RES="$RES -S $d/res"; PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages $PKGS -F $T/resources.ap_
rm -f $T/generated-sources/r/com/fenrilio/medicalnote/Manifest.java  # the first commit holds it
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.fenrilio.medicalnote
P

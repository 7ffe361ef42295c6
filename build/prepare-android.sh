#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (their classes into target/classes, their res/ for aapt),
# then runs aapt over src/main/res and the AARs' res: it writes the R classes into
# target/generated-sources/r and the packed resources that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar-classes $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools
# R classes that the first commit holds itself, with their numeric ids, are not generated again.
OWN_R="$(find src/main/java -name R.java | sed 's|^src/main/java/||; s|/R.java$||; s|/|.|g' | tr '\n' ' ')"
resargs=()
# The R classes of the original's library modules, which the files import: all are the same resource table.
extra="com.quaviro.sled.common:com.quaviro.sled.messagecenter:com.quaviro.sled.microblog:com.quaviro.sled.authentication"
extra="$extra:com.quaviro.sled.contact:com.quaviro.sled.settings:com.quaviro.sled.disk2:com.quaviro.sled.email:com.quaviro.sled.discovery"
extra="$extra:com.quaviro.sled.appmarket:com.quaviro.sled.disk:bingo.touch.newcore:com.quaviro.sled.util:com.quaviro.sdk.message"
extra="$extra:com.quaviro.sled.teamwork:com.quaviro.sled.signin:com.quaviro.sled.dao:com.quaviro.sdk.share:com.quaviro.sdk.disk"
[ -d $T/classes/android/support ] && fresh= || fresh=1
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ] || [ -n "$fresh" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      for out in $T/classes $T/aar-classes; do
        [ -f "$jar" ] && { unzip -qo "$jar" -d $out -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
      done
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case " $OWN_R " in *" $pkg "*) ;; *) extra="$extra:$pkg" ;; esac
  fi
done
# As Android's build does: the manifest gets the application id that BuildConfig gives, R keeps the namespace.
APP_ID=$(sed -n 's/.*APPLICATION_ID = "\([^"]*\)".*/\1/p' src/main/java/com/quaviro/sled/BuildConfig.java)
sed "s/package=\"com.quaviro.sled\"/package=\"$APP_ID\"/; s/\${applicationId}/$APP_ID/g" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/AndroidManifest.xml --custom-package com.quaviro.sled -S src/main/res "${resargs[@]}" \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
# The first commit holds com.quaviro.sled.Manifest (the custom permissions) itself.
rm -f $T/generated-sources/r/com/quaviro/sled/Manifest.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_manifest=$(cd $T && pwd)/AndroidManifest.xml
android_custom_package=com.quaviro.sled
PROPS

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class paths, res for aapt), links the app's,
# the AARs' and Capacitor's resources with Debian's aapt against framework-res.apk, writes the
# libraries' R classes and tells Robolectric where the linked resources, assets and manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets $t/aapt-gen $t/generated-sources/aapt
mkdir -p $t/aar $t/assets $t/aapt-gen $t/generated-sources/aapt $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for scope in main test; do
  classes=$t/classes; [ $scope = test ] && classes=$t/test-classes
  for aar in $t/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$(basename "$aar" .aar)
    [ -d "$d" ] && continue # already unpacked for the main class path
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt 1 rejects <id name="x"/> in values
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
cp -r src/main/assets/. $t/assets/
cp -r $cap/assets/. $t/assets/
extra=$(IFS=:; echo "${pkgs[*]}:com.getcapacitor.android")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S $cap/res \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -J $t/aapt-gen \
  --extra-packages "$extra" -F $t/resources.ap_
# The app's R.java is committed; only the libraries' R classes are generated.
rm -rf $t/aapt-gen/sbs
cp -r $t/aapt-gen/. $t/generated-sources/aapt/
abs=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$abs/src/main/AndroidManifest.xml
android_merged_assets=$abs/$t/assets
android_resource_apk=$abs/$t/resources.ap_
android_custom_package=sbs.blessboss.sputnikchat
PROPS

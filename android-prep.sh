#!/usr/bin/env bash
# Called by the pom (antrun). Maven has no AAR unarchiver and kotlinc's classpath can't be
# extended, so each AAR is unpacked here and its classes land in target/classes (main) or
# target/test-classes (test). For main, Debian's aapt also packages the resources and makes the
# libraries' R classes; the app's own R.java is committed with fixed ids and is the only one kept
# for com.belletia.sonora.
set -euo pipefail
cd "$(dirname "$0")"
mode=$1
t=target
if [ "$mode" = main ]; then out=$t/classes; else out=$t/test-classes; fi
mkdir -p "$out"
for aar in "$t/aars/$mode"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] && continue
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' \
      META-INF/MANIFEST.MF module-info.class 'META-INF/versions/*'
  done
  # aapt v1 knows neither android:lStar (API 31) nor <id name=...>.
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
  fi
done

if [ "$mode" = main ]; then
  res=() pkgs=()
  for dir in "$t/aars/main"/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  done
  rm -rf "$t/generated-sources/r"
  mkdir -p "$t/generated-sources/r"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
  rm "$t/generated-sources/r/com/belletia/sonora/R.java"
  find "$t/generated-sources/r" -name R.java > "$t/r-sources.txt"
  javac -nowarn --release 17 -d "$out" @"$t/r-sources.txt"
else
  # Robolectric's merged manifest: the app's, plus the activity that ui-test-manifest declares
  # for createComposeRule().
  extra=$(tr '\n' ' ' < "$t"/aars/test/ui-test-manifest-*/AndroidManifest.xml | sed -e 's/.*<application[^>]*>//' -e 's/<\/application>.*//')
  mkdir -p "$t/test-manifest"
  sed "s#</application>#$extra</application>#" src/main/AndroidManifest.xml > "$t/test-manifest/AndroidManifest.xml"
  # Robolectric reads the activities from the resource APK's binary manifest, so the tests get an
  # APK of their own, packaged from that manifest (same resources, so the same ids).
  res=()
  for dir in "$t/aars/main"/*/; do if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi; done
  aapt package -f --auto-add-overlay -M "$t/test-manifest/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -F "$t/test-resources.ap_"
  mkdir -p "$out/com/android/tools"
  cat > "$out/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$t/test-manifest/AndroidManifest.xml
android_resource_apk=$PWD/$t/test-resources.ap_
android_custom_package=com.belletia.sonora
EOF
fi

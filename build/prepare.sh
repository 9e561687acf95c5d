#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AARs' and jars' classes (target/aar) into target/classes,
# makes target/resources.ap_ and the libraries' R classes with Debian's aapt, and writes Robolectric's config.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools"
rm -rf "$t/aar-x" && mkdir "$t/aar-x"
res=() pkgs=()
for f in "$t"/aar/*; do
  if [[ $f != *.aar ]]; then unzip -qo "$f" -d "$t/classes" -x 'META-INF/versions/*'; continue; fi
  d=$t/aar-x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/versions/*'; done
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id name=".."/>, and framework-res (API 29) has no android:lStar
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -f "$t/classes/module-info.class"
rm -rf "$t/gen" && mkdir "$t/gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
# The app's R is the hand-written src/main/java/com/example/R.java
rm "$t/gen/com/example/R.java"
sed -i 's/\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' "$t/gen/androidx/core/R.java"
find "$t/gen" -name R.java | xargs javac -nowarn -d "$t/classes"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.example
P

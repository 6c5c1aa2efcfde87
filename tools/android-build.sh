#!/bin/sh
# What the Android Gradle plugin would do, for a Maven build: puts the classes of the AARs that
# maven-dependency-plugin copied (target/aars) on the class path, makes R for the app and for each library
# that has resources, and packages the resources and assets for Robolectric with Debian's aapt.
set -e
T=$(pwd)/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=""
pkgs=""
for a in "$T"/aars/*.aar; do
  d="${a%.aar}"
  rm -rf "$d"
  unzip -qo "$a" 'classes.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  # Debian's aapt predates the <id name=".."/> form that aapt2 writes, and its framework (API 29) has no lStar.
  find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"/>||g' {} +
  if [ -f "$d/classes.jar" ]; then
    case "$(basename "$d")" in
      ui-test*|core-1.6*|junit-1*|monitor*|runner*|annotation-1.0*|storage*|espresso*) out="$T/test-classes" ;;
      *) out="$T/classes" ;;
    esac
    (cd "$out" && unzip -qo "$d/classes.jar" -x META-INF/MANIFEST.MF 2>/dev/null || true)
  fi
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "${pkgs#:}" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.example.artzavod_gps_family_tracker
PROPS

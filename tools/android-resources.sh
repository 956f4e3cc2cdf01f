#!/usr/bin/env bash
# Does, for Maven, what Android's Gradle plugin would: unpacks the AARs that Maven copied into
# target/aar (and target/aar-test), puts their classes on the class path, links the app's and the
# AARs' resources with Debian's aapt into R.java and a resource apk, and writes the config through
# which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=target
mkdir -p $out/classes $out/test-classes/com/android/tools $out/generated-sources/r $out/assets

unpack() { # unpack <aar> <classes dir>
  local dir=${1%.aar}
  rm -rf "$dir"
  unzip -q -o "$1" -x 'jni/*' 'prefab/*' -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

resources=()
packages=()
for aar in $out/aar/*.aar; do
  unpack "$aar" $out/classes
  dir=${aar%.aar}
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="x"/> and knows no android:lStar (API 31).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[^/]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[^/]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    resources+=(-S "$dir/res")
  fi
done
for aar in $out/aar-test/*.aar; do
  [ -f "$aar" ] && unpack "$aar" $out/test-classes
done

# Some archives hold read-only folders, which javac then can't write R classes into.
chmod -R u+rwX $out/classes $out/test-classes

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -F $out/resources.ap_ -J $out/generated-sources/r

cat > $out/test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$out/resources.ap_
android_merged_assets=$top/$out/assets
android_custom_package=com.melrebex.app
CONFIG

#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the unpacked AARs' classes on the class path,
# packages the app's and the libraries' resources with Debian's aapt 1, makes R for the app and for
# each library package, and tells Robolectric where the packaged resources are.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/res" "$T/generated-sources/r" "$T/aar" "$T/lstar"
for f in "$T"/aar-files/*.aar; do mkdir -p "$T/aar"; unzip -qo "$f" -d "$T/aar/$(basename "$f" .aar)"; done
mkdir -p "$T/res" "$T/generated-sources/r" "$T/classes/com/android/tools" "$T/test-classes"

libres=() pkgs=()
for d in "$T"/aar/*/; do
  name=$(basename "$d")
  out="$T/classes"
  case "$name" in monitor|espresso-idling-resource) out="$T/test-classes";; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/res/$name"
    # aapt 1 rejects three forms that newer library resources use
    find "$T/res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#"@id/#"@+id/#g' {} +
    libres+=(-S "$T/res/$name")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

[ -d stubs/res ] && libres=(-S stubs/res "${libres[@]}") && pkgs+=(com.onesignal)
pkgs+=(io.evbenor.core dyte.io.uikit)  # the video SDK core and its UI kit read their own R
extra=$(IFS=:; echo "${pkgs[*]}")
# androidx.core 1.9 styles colours with android:lStar (API 31), which this framework-res lacks: a tiny
# include package "android" (id 0x01) declares it with the framework's real id, 0x01010647. It goes
# before framework-res.apk, as aapt takes an attribute's format from the first 0x01 package it reads.
L="$T/lstar"; mkdir -p "$L/res/values"
echo '<manifest package="android"/>' > "$L/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$L/res/values/attrs.xml"
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -F "$L/lstar.apk"
# (aapt then warns at each use of lStar that the two packages' attr counts differ: expected, filtered out)
ok=0; aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" --auto-add-overlay \
  -A src/main/assets -I "$L/lstar.apk" -I "$FW" -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  --extra-packages "$extra" --non-constant-id 2> "$T/aapt.log" || ok=$?
grep -v 'is beyond type entryCount' "$T/aapt.log" >&2 || true
[ "$ok" = 0 ]

cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.jalteno
EOF

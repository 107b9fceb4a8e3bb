#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): puts the AAR libraries' classes on the class
# path, compiles the resources with aapt (R classes + resource APK for Robolectric) and copies the
# sources that are compiled (all of src/main/java less the pom's build.excluded list).
set -euo pipefail
framework_res="$1"; excluded="${2:-}"
t=target
mkdir -p $t/classes $t/test-classes $t/aar/res $t/generated-sources/aapt
# Libraries whose own code reads its R class at run time.
r_packages="androidx.activity androidx.core androidx.customview.poolingcontainer androidx.lifecycle.runtime
androidx.lifecycle.viewmodel androidx.savedstate androidx.startup androidx.work androidx.compose.ui
androidx.compose.ui.graphics androidx.compose.foundation androidx.compose.material3 coil.base
androidx.appcompat.resources com.google.android.gms.common com.google.android.gms.base"

unpack() { # aar, destination of its classes
  local aar="$1" dest="$2" tmp
  tmp=$(mktemp -d)
  unzip -qo "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class'
  done
  local pkg
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)
  if [ -d "$tmp/res" ] && [ -n "$pkg" ] && grep -qx "$pkg" <(tr ' ' '\n' <<<"$r_packages"); then
    rm -rf "$t/aar/res/$pkg"; mkdir -p "$t/aar/res/$pkg"; cp -r "$tmp/res" "$t/aar/res/$pkg/"
    # aapt1 rejects <id name="x"/> and core's android:lStar attribute.
    find "$t/aar/res/$pkg/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
  fi
  rm -rf "$tmp"
}

stamp=$t/aar/.unpacked
if [ ! -f $stamp ]; then
  for aar in $t/aar/main/*.aar; do unpack "$aar" $t/classes; done
  for aar in $t/aar/all/*.aar; do
    [ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" $t/test-classes
  done
  touch $stamp
fi

# Resources: the app's and the libraries' R classes, and the resource APK.
args=(); extra=()
for d in $t/aar/res/*/; do args+=(-S "${d}res"); extra+=("$(basename "$d")"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${args[@]}" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J $t/generated-sources/aapt -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.mimevex.android
PROPS

# The sources that are compiled.
rm -rf $t/kotlin-src; cp -r src/main/java $t/kotlin-src
for f in $excluded; do rm -f "$t/kotlin-src/$f"; done

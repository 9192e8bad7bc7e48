#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that copy-dependencies left in target/aars
# (their classes onto the class path), compiles res/ with Debian's aapt into R classes and
# target/hpack.ap_, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res_dirs=()
packages=com.elvetor.android.truenotisdk
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  # Robolectric's own AARs (androidx.test) belong to the tests only
  case "$name" in androidx.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$out" || [ $? -eq 11 ]
  done
  if [ "$out" = $T/classes ] && [ -d "$dir/res" ]; then
    res_dirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J $T/generated-sources/r -F $T/hpack.ap_
# src/main/java holds the app's own Manifest.java
rm -f $T/generated-sources/r/th/co/peltebex/hpack/Manifest.java
# the stand-in servers' TLS key for the hosts that the code calls over HTTPS; the test and start JVMs trust it
[ -f $T/standin-tls.p12 ] || keytool -genkeypair -keystore $T/standin-tls.p12 -storetype PKCS12 -storepass standin \
  -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.example -ext SAN=dns:app.example,dns:push-api.example
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/hpack.ap_
android_custom_package=th.co.peltebex.hpack
EOF

#!/usr/bin/env bash
# Runs at generate-sources: unpacks the AARs that maven copied to target/aar/ and puts their
# classes in target/classes; runs Debian's aapt over the app's, the AARs' and the stand-ins'
# resources to make R and target/resources.ap_; makes the backend stand-in's certificate, whose
# SAN lists every host name in stubs/backend/hosts, and a trust store that holds it.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-sources/r

res=(-S src/main/res)
packages=(com.stfalcon.chatkit com.veinhorn.scrollgalleryview)
for aar in target/aar/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for stub in stubs/*/res; do [ -d "$stub" ] && res+=(-S "$stub"); done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_

if [ ! -f target/backend-trust.jks ] || [ stubs/backend/hosts -nt target/backend-trust.jks ]; then
  rm -f target/backend.jks target/backend-trust.jks target/backend.cer
  san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/backend/hosts)
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend \
    -ext "SAN=$san,ip:127.0.0.1" -keystore target/backend.jks -storepass changeit -keypass changeit
  keytool -exportcert -alias backend -keystore target/backend.jks -storepass changeit -file target/backend.cer
  keytool -importcert -noprompt -alias backend -file target/backend.cer -keystore target/backend-trust.jks -storepass changeit
fi

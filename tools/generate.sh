#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs onto the class paths, compiles the
# resources with Debian's aapt, the AIDL interfaces with Debian's aidl, and makes the certificate of
# the stand-in servers in stubs/.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/generated-sources/aidl $t/stubs
res=() packages=com.github.shadowsocks
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  dest=$t/classes
  case "$name" in monitor|core-ktx|junit|ext-junit|runner) dest=$t/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$dest"
  done
  if [ -d "$dir/res" ] && [ "$dest" = $t/classes ]; then
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $framework \
  -S src/main/res "${res[@]}" -A src/main/assets -J $t/generated-sources/r --extra-packages "$packages" \
  -F $t/resources.ap_
for f in src/main/aidl/com/github/shadowsocks/aidl/*.aidl; do
  aidl -I src/main/aidl -o $t/generated-sources/aidl "$f"
done
if [ ! -f $t/stubs/truststore.p12 ]; then
  keytool -genkeypair -keystore $t/stubs/server.p12 -storepass changeit -alias server -keyalg RSA -validity 3650 \
    -dname CN=stubs -ext SAN=dns:api.subscription.example,dns:cloudflare-dns.com,dns:localhost 2>/dev/null
  keytool -exportcert -keystore $t/stubs/server.p12 -storepass changeit -alias server -file $t/stubs/server.crt
  keytool -importcert -noprompt -keystore $t/stubs/truststore.p12 -storepass changeit -alias server -file $t/stubs/server.crt
fi

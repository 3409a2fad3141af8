#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied
# every AAR dependency to target/aar/<groupId>.<artifactId>.aar. Usage: android-res.sh <project.build.directory>
set -euo pipefail
T=$1; A=$T/aar
q() { local o; o=$("$@" 2>&1) || { echo "$o" >&2; return 1; }; }   # quiet unless it fails
# 0. Unpack each AAR afresh into target/aar/<groupId>.<artifactId>/ (plexus-archiver has no 'aar' unarchiver).
for f in "$A"/*.aar; do d=${f%.aar}; rm -rf "$d"; q unzip -qo "$f" -d "$d"; done
# 1. aapt 1 can't read some newer (aapt2-era) library resources: patch the unpacked copies.
#    <id name=x/> -> <item type="id" name=x/>; no format= on redefined android: attrs;
#    forward @id/ references in layouts -> @+id/.
find "$A" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find "$A" -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -exec sed -i 's/="@id\//="@+id\//g' {} +
# 2. Library classes (classes.jar inside each AAR) go to target/classes: on the compile and test class paths.
mkdir -p "$T/classes"
for j in "$A"/*/classes.jar; do q unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'; done
# 3. aapt: R.java for the app and for every library package that has resources; resource APK for Robolectric.
S=(); P=()
for d in "$A"/*/; do
  d=${d%/}; [ -d "$d/res" ] || continue
  S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
mkdir -p "$T/generated-sources/r"
X=(); [ -d src/main/assets ] && X=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${X[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${P[*]}")" -F "$T/app-res.apk"
# 4. Self-signed TLS key for the tests' local HTTPS server (server.p12) and a trust store with its certificate.
K=$T/tls
if [ ! -f "$K/trust.p12" ]; then
  mkdir -p "$K"
  q keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$K/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  q keytool -exportcert -alias server -keystore "$K/server.p12" -storepass changeit -file "$K/server.crt"
  q keytool -importcert -noprompt -alias server -file "$K/server.crt" -keystore "$K/trust.p12" -storetype PKCS12 -storepass changeit
fi

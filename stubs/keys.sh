#!/bin/sh
# Makes the stand-in server's key (target/stubs/keystore.p12) and the truststore that the app's JVM
# is given (target/stubs/truststore.p12), once per build folder; no key material is committed.
set -e
dir=target/stubs
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=guido-stand-in \
    -ext SAN=dns:updates.example,dns:feedback.example,dns:cdn.example \
    -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/stub.crt"
keytool -importcert -noprompt -alias stub -file "$dir/stub.crt" -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit

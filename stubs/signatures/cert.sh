#!/bin/sh
# Makes the certificate for one run of the artist-signatures stand-in (stubs/java/stubs/signatures),
# which answers over https only, in the folder $1 (default /tmp/klang-cert):
#   server.p12  its key and certificate, for 127.0.0.1 and localhost (the stand-in's second argument);
#   trust.p12   the certificate alone, which the app trusts through the JVM's trust-store settings:
#               -Djavax.net.ssl.trustStore=<dir>/trust.p12 -Djavax.net.ssl.trustStorePassword=klang-run
# Both stores take the password klang-run. Maven runs it for the tests (target/run-cert).
set -e
dir=${1:-/tmp/klang-cert}
keytool=keytool
[ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/keytool" ] && keytool="$JAVA_HOME/bin/keytool"
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/server.crt" "$dir/trust.p12"
"$keytool" -genkeypair -alias signatures -keyalg EC -groupname secp256r1 -dname CN=localhost \
  -ext san=ip:127.0.0.1,dns:localhost -validity 7 -storetype PKCS12 \
  -keystore "$dir/server.p12" -storepass klang-run -keypass klang-run 2>/dev/null
"$keytool" -exportcert -alias signatures -keystore "$dir/server.p12" -storepass klang-run -file "$dir/server.crt" 2>/dev/null
"$keytool" -importcert -noprompt -alias signatures -file "$dir/server.crt" -storetype PKCS12 \
  -keystore "$dir/trust.p12" -storepass klang-run 2>/dev/null

#!/usr/bin/env bash
# Build step for the backend stand-in (stubs/backend): makes its certificate with keytool.
# Writes into <dir>: server.p12 (the server's key and certificate for studyapp.example),
# truststore.jks (that certificate as a trusted entry) and hosts (studyapp.example and the
# plain-HTTP upload host oss.studyapp.example mapped to this machine). The tests and the start
# read the last two through -Djavax.net.ssl.trustStore and -Djdk.net.hosts.file (pom.xml).
# Usage: stub-certs.sh <dir>
set -euo pipefail
dir=$1
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/server.crt" "$dir/truststore.jks"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=studyapp.example" \
  -ext "SAN=dns:studyapp.example" -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -rfc -alias backend -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt" 2>/dev/null
keytool -importcert -noprompt -alias backend -file "$dir/server.crt" -keystore "$dir/truststore.jks" \
  -storetype JKS -storepass changeit 2>/dev/null
echo "127.0.0.1 localhost studyapp.example oss.studyapp.example" > "$dir/hosts"

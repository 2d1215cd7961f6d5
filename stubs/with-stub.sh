#!/usr/bin/env bash
# Runs a command with the stand-in ad service (stubs/AdStub.java) up: makes its key store if
# needed, starts it, waits for it to listen, runs the command, stops it by its PID.
# What the stand-in received is in target/stub.log (the tests read it too).
set -u
cd "$(dirname "$0")/.."
mkdir -p target
[ -f target/stub.p12 ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=ad.sdkhost.example -ext SAN=dns:ad.sdkhost.example,dns:t.sdkhost.example,dns:report.sdkhost.example \
  -keystore target/stub.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
java stubs/AdStub.java target/stub.p12 > target/stub.log 2>&1 &
pid=$!
for _ in $(seq 60); do
  grep -q listening target/stub.log && break
  kill -0 $pid 2>/dev/null || { cat target/stub.log; exit 1; }
  sleep 0.5
done
"$@"
status=$?
kill $pid
wait $pid 2>/dev/null
exit $status

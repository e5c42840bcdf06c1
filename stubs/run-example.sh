#!/usr/bin/env bash
# Starts the gateway and cloud stand-ins on 127.0.0.1 (unless they already run), then the example
# with the settings that point at them, followed by this script's arguments:
#   stubs/run-example.sh [name=value ...] REQUEST_FILE
# Build first with `mvn -B package`. KEEP=1 leaves the stand-ins running for the next call.
set -euo pipefail
cd "$(dirname "$0")/.."
GATEWAY_PORT=${GATEWAY_PORT:-18080}
CLOUD_PORT=${CLOUD_PORT:-18443}
KEY32=0123456789abcdef0123456789abcdef
KEY15=0123456789abcde
CP="target/classes:target/test-classes:${HOME}/.m2/repository/org/json/json/20250517/json-20250517.jar"
mkdir -p target/stand-in
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
started=()
if ! up "$GATEWAY_PORT"; then
  java -cp "$CP" stubs.GatewayStandIn "$GATEWAY_PORT" "$KEY32" "$KEY15" > target/stand-in/gateway.log 2>&1 &
  started+=($!)
fi
if ! up "$CLOUD_PORT"; then
  java -cp "$CP" stubs.CloudStandIn "$CLOUD_PORT" "http://127.0.0.1:$GATEWAY_PORT" target/stand-in > target/stand-in/cloud.log 2>&1 &
  started+=($!)
fi
for _ in $(seq 100); do up "$GATEWAY_PORT" && up "$CLOUD_PORT" && break; sleep 0.2; done
[ "${KEEP:-0}" = 1 ] || trap '[ ${#started[@]} -eq 0 ] || { kill "${started[@]}"; wait; }' EXIT
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stand-in/trust.p12 \
  -Djavax.net.ssl.trustStorePassword=standin -cp "$CP" example.BusComExample \
  "url=127.0.0.1:$GATEWAY_PORT" "host=localhost:$CLOUD_PORT" "cid=$KEY32" "$@"

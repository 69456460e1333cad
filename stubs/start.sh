#!/usr/bin/env bash
# Start command: builds what is needed, then runs the app on the stand-in phone (PhoneHost, under
# Robolectric) reading commands from standard input, inside one private network namespace that
# holds only loopback (multicast routed to it). Run from a shell that is already in such a
# namespace, it makes no new one.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ -z "${START_NO_BUILD:-}" ]; then
  mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
fi
if ip -o link show | grep -qv ': lo:'; then
  exec unshare -n env START_NO_BUILD=1 bash -c 'ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo && exec bash "$0" "$@"' "$0" "$@"
fi
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"
exec java -Drobolectric.usePreinstrumentedJars=false -cp "$CP" com.torletro.host.PhoneHost

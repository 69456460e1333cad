#!/usr/bin/env bash
# Start command: builds what is needed, then runs the app on the stand-in phone (PhoneHost, under
# Robolectric) reading commands from standard input, inside one private network namespace that
# holds only loopback (multicast routed to it). Run from a shell that is already in such a
# namespace, it makes no new one. Each `--player SPEC` starts a stand-in PC player (PcPlayer) in the
# same namespace first, e.g. --player name=Den,api=2,version=16,edition=ULTRA,pass=1234; `--media DIR`
# gives the phone the pictures, videos and songs under DIR (MediaStoreProvider).
set -euo pipefail
cd "$(dirname "$0")/.."
if [ -z "${START_NO_BUILD:-}" ]; then
  mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
fi
if ip -o link show | grep -qv ': lo:'; then
  exec unshare -n env START_NO_BUILD=1 bash -c 'ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo && exec bash "$0" "$@"' "$0" "$@"
fi
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"
pids=()
media=()
while [ $# -gt 0 ]; do
  case "$1" in
    --player) java -cp "$CP" com.torletro.host.PcPlayer "$2" & pids+=($!); shift 2 ;;
    --media) media=("-Dphone.media=$(realpath "$2")"); shift 2 ;;
    *) echo "unknown option $1" >&2; exit 2 ;;
  esac
done
[ ${#pids[@]} -eq 0 ] || sleep 2
status=0
java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED "${media[@]}" -cp "$CP" com.torletro.host.PhoneHost || status=$?
[ ${#pids[@]} -eq 0 ] || { kill "${pids[@]}"; wait "${pids[@]}" 2>/dev/null || true; }
exit $status

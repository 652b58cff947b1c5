#!/usr/bin/env bash
# Stops what stubs/start.sh started.
cd "$(dirname "$0")/.."
# The backend stand-in by the pid start.sh saved, while that pid is still the stand-in.
pid="$(cat target/backend.pid 2>/dev/null)"
if [ -n "$pid" ] && tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q "stubs/backend/server.py"; then
	kill "$pid"
fi
rm -f target/backend.pid
stubs/prosody/stop.sh
exit 0

#!/usr/bin/env bash
# Stops what stubs/start.sh started.
cd "$(dirname "$0")/.."
pkill -f "stubs/backend/server.py" 2>/dev/null
stubs/prosody/stop.sh
exit 0

#!/usr/bin/env bash
# Starts the stand-ins the tests need (the backend stand-in and the prosody chat server), runs
# the Maven build with its tests, and stops the stand-ins again. Extra arguments go to Maven.
set -u
cd "$(dirname "$0")/.."
stubs/start.sh || exit 1
mvn -B --no-transfer-progress test "$@"
status=$?
stubs/stop.sh
exit $status

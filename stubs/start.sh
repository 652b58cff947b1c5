#!/usr/bin/env bash
# Starts the backend stand-in on 127.0.0.1:18089 and the prosody chat server on 127.0.0.1:5222.
set -u
cd "$(dirname "$0")/.."
mkdir -p target
if ! curl -s -o /dev/null http://127.0.0.1:18089/update.html; then
	nohup python3 stubs/backend/server.py --port 18089 --state target/backend-state \
		> target/backend.log 2>&1 &
	echo $! > target/backend.pid
	for i in $(seq 50); do
		curl -s -o /dev/null http://127.0.0.1:18089/update.html && break
		sleep 0.2
	done
fi
curl -s -o /dev/null http://127.0.0.1:18089/update.html || { echo "backend stand-in did not start"; exit 1; }
stubs/prosody/start.sh || { echo "prosody did not start"; exit 1; }

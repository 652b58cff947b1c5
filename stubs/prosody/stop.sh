#!/usr/bin/env bash
# Stops the prosody chat server stand-in started by stubs/prosody/start.sh (by the pid in its
# runtime folder, $PROSODY_RUN_DIR, default /tmp/xmpp-stub-prosody). Does nothing when it is not
# running. Accounts and data stay in the runtime folder.
RUN_DIR="${PROSODY_RUN_DIR:-/tmp/xmpp-stub-prosody}"
PIDFILE="$RUN_DIR/prosody.pid"
[ -f "$PIDFILE" ] || exit 0
pid="$(cat "$PIDFILE")"
# Only a live process that is prosody (the pid could have been reused since).
if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null && tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q prosody; then
	kill "$pid"
	for _ in $(seq 50); do
		kill -0 "$pid" 2>/dev/null || break
		sleep 0.1
	done
	kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
fi
rm -f "$PIDFILE"
exit 0

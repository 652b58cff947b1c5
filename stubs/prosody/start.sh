#!/usr/bin/env bash
# Starts the local prosody chat server stand-in (127.0.0.1:5222, domain xmpp.chatservice.example,
# group rooms on conference.xmpp.chatservice.example) and registers a chat account for every user
# in stubs/backend/data/users.json whose "chat" is true (account name = uid, with that user's
# password). Users without chat rights get no account, so the server refuses their login.
# Idempotent: when prosody already answers on 5222 it only re-registers the accounts.
# Runtime folder (config, data, log, pid): $PROSODY_RUN_DIR, default /tmp/xmpp-stub-prosody.
# Stop it with stubs/prosody/stop.sh.
set -u
HERE="$(cd "$(dirname "$0")" && pwd)"
RUN_DIR="${PROSODY_RUN_DIR:-/tmp/xmpp-stub-prosody}"
USERS_JSON="${USERS_JSON:-$HERE/../backend/data/users.json}"
DOMAIN="xmpp.chatservice.example"
CFG="$RUN_DIR/prosody.cfg.lua"

port_up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }

mkdir -p "$RUN_DIR/data" "$RUN_DIR/certs"  # an empty certs folder: no TLS, and no errors about it
sed "s|@RUN_DIR@|$RUN_DIR|g" "$HERE/prosody.cfg.lua.in" > "$CFG"
chown -R prosody:prosody "$RUN_DIR"

if ! port_up; then
	# As root prosody refuses to run, so it runs as its own user, in the foreground (-F) of a
	# background job.
	nohup runuser -u prosody -- prosody --config "$CFG" -F < /dev/null > "$RUN_DIR/stdout.log" 2>&1 &
	for _ in $(seq 100); do
		port_up && break
		sleep 0.2
	done
	if ! port_up; then
		echo "prosody did not come up on 127.0.0.1:5222; see $RUN_DIR/stdout.log and prosody.err" >&2
		exit 1
	fi
fi

if [ ! -f "$USERS_JSON" ]; then
	echo "no $USERS_JSON: no chat accounts registered" >&2
	exit 0
fi
# One "uid<TAB>password" line per user with chat rights.
accounts="$(python3 - "$USERS_JSON" <<'PY'
import json, sys
for u in json.load(open(sys.argv[1], encoding="utf-8")):
    if u.get("chat") is True:
        print("%s\t%s" % (u["uid"], u["password"]))
PY
)" || { echo "cannot read $USERS_JSON" >&2; exit 1; }
status=0
: > "$RUN_DIR/register.log"
# Exactly these accounts: drop the ones of earlier runs first (a user may have lost chat rights).
rm -rf "$RUN_DIR/data/xmpp%2echatservice%2eexample/accounts"
while IFS=$'\t' read -r uid password; do
	[ -n "$uid" ] || continue
	if ! prosodyctl --config "$CFG" register "$uid" "$DOMAIN" "$password" >> "$RUN_DIR/register.log" 2>&1; then
		echo "could not register $uid@$DOMAIN; see $RUN_DIR/register.log" >&2
		status=1
	fi
done <<< "$accounts"
exit $status

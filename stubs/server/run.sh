#!/usr/bin/env bash
# Stand-in for the app library's server: serves the JSON files beside this script on
# 127.0.0.1:8765 with python3's http.server while the given command runs, then stops it.
cd "$(dirname "$0")/../.."
python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/server >/dev/null 2>&1 &
server=$!
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/8765) 2>/dev/null && break; sleep 0.1; done
"$@"
status=$?
kill $server 2>/dev/null
exit $status

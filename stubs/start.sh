#!/usr/bin/env bash
# Runs a command with the stub server (stubs/server.js) running on this machine, then stops it. When a
# server already answers on PORT (another start is running), the command shares it and leaves it running.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
export PORT=${PORT:-8090}
(echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && exec "$@"
[ -d "$here/node_modules" ] || npm --prefix "$here" install --no-audit --no-fund --silent
node "$here/server.js" > "${TMPDIR:-/tmp}/stubs.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.2; done
"$@"

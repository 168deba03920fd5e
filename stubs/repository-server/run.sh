#!/usr/bin/env bash
# Stand-in for the ERS repository server (see src/main/java/stubs/repository/RepositoryServer.java): builds it and
# starts it in the background, serving sample-repository.xml on queue TLOGIC.INTEROP of the broker at
# ${REPOSITORY_BROKER_URL:-tcp://127.0.0.1:61616} (it waits for a broker that starts later). Its pid goes to
# target/repository-server.pid, its output to target/repository-server.log; stop it with
#   kill "$(cat stubs/repository-server/target/repository-server.pid)"
# It also serves an "xt-" copy of the data over HTTP on 127.0.0.1:${REPOSITORY_DRX_PORT:-18080} (DrxServer.java).
set -euo pipefail
dir=$(cd "$(dirname "$0")" && pwd)
cd "$dir"
pidfile="$dir/target/repository-server.pid"
if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
  echo "repository-server already running (pid $(cat "$pidfile"))"
  exit 0
fi
[ "${SKIP_BUILD:-}" = 1 ] && [ -d "$dir/target/lib" ] || mvn -q -B -DskipTests package
nohup java -cp "$dir/target/classes:$dir/target/lib/*" stubs.repository.RepositoryServer \
  "${REPOSITORY_BROKER_URL:-tcp://127.0.0.1:61616}" "${REPOSITORY_DATA:-$dir/sample-repository.xml}" \
  >"$dir/target/repository-server.log" 2>&1 < /dev/null &
echo $! > "$pidfile"
echo "repository-server started (pid $!), log in $dir/target/repository-server.log"

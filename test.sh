#!/usr/bin/env bash
# Builds the program, starts it in the background as ./start.sh does (broker, stand-in repository server, Tomcat on
# 127.0.0.1:${DWA_PORT:-8080}), runs the tests against it, and stops it again.
set -euo pipefail
top=$(cd "$(dirname "$0")" && pwd)
cd "$top"
mvn -q -B -DskipTests package
mvn -q -B -DskipTests -f stubs/repository-server/pom.xml package
SKIP_BUILD=1 ./start.sh > target/start.log 2>&1 &
program=$!
trap 'kill "$program" 2>/dev/null; wait "$program" 2>/dev/null || true' EXIT
for _ in $(seq 120); do
  curl -s -o /dev/null "http://127.0.0.1:${DWA_PORT:-8080}/dwa/" && break
  kill -0 "$program" 2>/dev/null || { cat target/start.log; exit 1; }
  sleep 1
done
curl -s -o /dev/null "http://127.0.0.1:${DWA_PORT:-8080}/dwa/" || { cat target/start.log; exit 1; }
mvn -B test

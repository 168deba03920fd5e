#!/usr/bin/env bash
# Builds the program and starts it on this machine: Tomcat 9 on http://127.0.0.1:${DWA_PORT:-8080} serving /dwa and
# /caf, with the settings under festival-home/. Runs in the foreground; Ctrl-C stops it.
set -euo pipefail
top=$(cd "$(dirname "$0")" && pwd)
cd "$top"
[ "${SKIP_BUILD:-}" = 1 ] || mvn -q -B -DskipTests package
home=$(ls -d "$top"/target/apache-tomcat-9.* | head -n 1)
base="$top/target/tomcat-base"
rm -rf "$base"
mkdir -p "$base/logs" "$base/temp" "$base/work" "$base/webapps" "$base/lib"
cp -r "$home/conf" "$base/conf"
sed -i "s/port=\"8080\"/port=\"${DWA_PORT:-8080}\" address=\"127.0.0.1\"/; s/port=\"8005\"/port=\"-1\"/" "$base/conf/server.xml"
ln -s "$top/target/dwa" "$base/webapps/dwa"
ln -s "$top/target/redirector" "$base/webapps/redirector"
ln -s "$top/target/caf" "$base/webapps/caf"
# /caf's context.xml names 003's valve, which Tomcat loads from its own lib folder
(cd "$top/target/classes" && cp --parents com/torlavex/dwa/catalina/valve/GlobalisationRequestInterceptor.class "$base/lib/")
export CATALINA_HOME="$home" CATALINA_BASE="$base"
export CATALINA_OPTS="${CATALINA_OPTS:-} -Dfestival.home=${FESTIVAL_HOME:-$top/festival-home}"
exec bash "$home/bin/catalina.sh" run

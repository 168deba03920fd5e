#!/usr/bin/env bash
# Builds the program and starts it on this machine: the message broker on BROKER_URL, the stand-in repository
# server, then Tomcat 9 on
# http://127.0.0.1:${DWA_PORT:-8080} serving /dwa, /caf and the redirector, with the settings under festival-home/.
# Runs in the foreground; Ctrl-C stops it all.
set -euo pipefail
top=$(cd "$(dirname "$0")" && pwd)
cd "$top"
[ "${SKIP_BUILD:-}" = 1 ] || mvn -q -B -DskipTests package
# The message broker: ActiveMQ (unpacked into target/ by the build) on the configured BROKER_URL, in the background,
# stopped with Tomcat.
settings="${FESTIVAL_HOME:-$top/festival-home}/config/festival.properties"
broker_url=$(sed -n 's/^BROKER_URL=//p' "$settings" | tr -d '[:space:]')
broker_url=${broker_url:-tcp://127.0.0.1:61616}
dc_topic=$(sed -n 's/^DC_TOPIC=//p' "$settings" | tr -d '[:space:]')
amq=$(ls -d "$top"/target/apache-activemq-* | head -n 1)
mkdir -p "$top/target/activemq-data"
java -Dactivemq.home="$amq" -Dactivemq.base="$amq" -Dactivemq.conf="$amq/conf" -Dactivemq.data="$top/target/activemq-data" \
  -jar "$amq/bin/activemq.jar" start "broker:($broker_url)?persistent=false&useJmx=false" \
  > "$top/target/activemq-data/broker.log" 2>&1 &
broker=$!
# Tomcat stops first: its routes and listeners need the broker while they close.
stop() {
  if [ -n "${tomcat:-}" ]; then kill "$tomcat" 2>/dev/null || true; wait "$tomcat" 2>/dev/null || true; fi
  kill "$(cat "$top/stubs/repository-server/target/repository-server.pid")" 2>/dev/null || true
  kill "$broker" 2>/dev/null || true
}
trap stop EXIT
trap 'exit 130' INT TERM
# The stand-in repository server (stubs/repository-server) answers the repositories' requests on the broker.
SKIP_BUILD=${SKIP_BUILD:-} REPOSITORY_BROKER_URL="$broker_url" REPOSITORY_DC_TOPIC="${dc_topic:-TLOGIC.DC}" bash "$top/stubs/repository-server/run.sh"
address=${broker_url#*://}
address=${address%%[/?]*}
for _ in $(seq 60); do
  (echo > "/dev/tcp/${address%:*}/${address##*:}") 2>/dev/null && break
  sleep 0.5
done

home=$(ls -d "$top"/target/apache-tomcat-9.* | head -n 1)
base="$top/target/tomcat-base"
rm -rf "$base"
mkdir -p "$base/logs" "$base/temp" "$base/work" "$base/webapps" "$base/lib"
cp -r "$home/conf" "$base/conf"
sed -i "s/port=\"8080\"/port=\"${DWA_PORT:-8080}\" address=\"127.0.0.1\"/; s/port=\"8005\"/port=\"-1\"/" "$base/conf/server.xml"
ln -s "$top/target/dwa" "$base/webapps/dwa"
ln -s "$top/target/redirector" "$base/webapps/redirector"
ln -s "$top/target/caf" "$base/webapps/caf"
# /caf's context.xml names the globalisation valve, which Tomcat loads from its own lib folder
(cd "$top/target/classes" && cp --parents com/torlavex/dwa/catalina/valve/GlobalisationRequestInterceptor.class "$base/lib/")
export CATALINA_HOME="$home" CATALINA_BASE="$base"
export CATALINA_OPTS="${CATALINA_OPTS:-} -Dfestival.home=${FESTIVAL_HOME:-$top/festival-home}"
bash "$home/bin/catalina.sh" run &
tomcat=$!
wait $tomcat

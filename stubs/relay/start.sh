#!/usr/bin/env bash
# Starts the remote database that the relay stand-in serves: a throwaway PostgreSQL cluster (Debian's
# postgresql package) on 127.0.0.1:55432 holding the database "relay" of user "relay", in
# ${RELAY_PGDATA:-/tmp/relay-pg}. `start.sh relay` then also runs the relay stand-in (stubs/relay)
# on 127.0.0.1:55433 in the background, for the start command; build the project first (mvn compile).
# `start.sh stop` stops both.
set -eu
cd "$(dirname "$0")/../.."
dir=${RELAY_PGDATA:-/tmp/relay-pg}
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
as=""
[ "$(id -u)" = 0 ] && as="runuser -u postgres --"
if [ "${1:-}" = stop ]; then
  [ -f "$dir/relay.pid" ] && kill "$(cat "$dir/relay.pid")" 2>/dev/null; rm -f "$dir/relay.pid"
  $as "$bin/pg_ctl" -D "$dir" -m fast stop >/dev/null 2>&1 || true
  exit 0
fi
if [ ! -f "$dir/PG_VERSION" ]; then
  mkdir -p "$dir"
  [ -n "$as" ] && chown postgres "$dir"
  $as "$bin/initdb" -D "$dir" -U relay -A trust >/dev/null
fi
$as "$bin/pg_ctl" status -D "$dir" >/dev/null 2>&1 ||
  $as "$bin/pg_ctl" -D "$dir" -l "$dir/server.log" -o "-h 127.0.0.1 -p 55432 -k $dir" -w start >/dev/null
$as "$bin/psql" -h 127.0.0.1 -p 55432 -U relay -d postgres -tAc "Select 1 From pg_database Where datname = 'relay'" | grep -q 1 ||
  $as "$bin/createdb" -h 127.0.0.1 -p 55432 -U relay relay
if [ "${1:-}" = relay ]; then
  mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/relay.cp -Dmdep.includeArtifactIds=postgresql >/dev/null
  nohup java -cp "target/classes:$(cat target/relay.cp)" relay.RelayServer 55433 \
    "jdbc:postgresql://127.0.0.1:55432/relay?user=relay" >"$dir/relay.log" 2>&1 &
  echo $! >"$dir/relay.pid"
fi
# the example's remote table (example/form4r.sql)
$as "$bin/psql" -q -h 127.0.0.1 -p 55432 -U relay -d relay -c 'Set client_min_messages = warning; Create Table If Not Exists "Item" ("ITMCOD" Text, "ITMNAM" Text);
  Insert Into "Item" Select * From (Values ($$A1$$, $$Bolt$$), ($$B2$$, $$Nut$$)) v Where Not Exists (Select 1 From "Item")'

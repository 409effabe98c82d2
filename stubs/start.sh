#!/usr/bin/env bash
# Starts the stand-ins that the example host and the tests need, each only when it is not running yet,
# and waits until each answers: redis-server, the tsm-admin stand-in (stubs/tsm-admin) and rabbitmq-server
# configured from stubs/rabbitmq. All listen on 127.0.0.1. "bash stubs/start.sh stop" stops what it started.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=${TSM_STUB_RUN:-/tmp/tsm-stubs}
admin_port=${TSM_ADMIN_PORT:-18080}
rabbit_ctl=(/usr/lib/rabbitmq/bin/rabbitmqctl -n rabbit@localhost)
mkdir -p "$run"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_up() {
  for _ in $(seq 1 120); do up "$1" && { echo "$2 answers on 127.0.0.1:$1"; return 0; }; sleep 1; done
  echo "$2 did not answer on 127.0.0.1:$1" >&2; exit 1
}

if [ "${1:-}" = stop ]; then
  [ -f "$run/rabbitmq.started" ] && { "${rabbit_ctl[@]}" stop || true; rm -f "$run/rabbitmq.started"; }
  for pid in "$run"/*.pid; do [ -f "$pid" ] && { kill "$(cat "$pid")" 2>/dev/null || true; rm -f "$pid"; }; done
  exit 0
fi

if ! up 6379; then
  redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --dir "$run" --pidfile "$run/redis.pid" --logfile "$run/redis.log"
fi
wait_up 6379 redis-server

if ! up "$admin_port"; then
  jar="$here/tsm-admin/target/tsm-admin-stub.jar"
  [ -f "$jar" ] || (cd "$here/.." && mvn -B -q -pl stubs/tsm-admin -am install -DskipTests)
  nohup java -jar "$jar" "$admin_port" > "$run/tsm-admin.log" 2>&1 &
  echo $! > "$run/tsm-admin.pid"
fi
wait_up "$admin_port" tsm-admin

if ! up 5672; then
  sed -e "s#@ADMIN_PORT@#$admin_port#g" -e "s#@DEFINITIONS@#$here/rabbitmq/definitions.json#" \
    "$here/rabbitmq/rabbitmq.conf" > "$run/rabbitmq.conf"
  export RABBITMQ_NODENAME=rabbit@localhost RABBITMQ_CONFIG_FILE="$run/rabbitmq.conf" \
    RABBITMQ_ENABLED_PLUGINS_FILE="$here/rabbitmq/enabled_plugins" RABBITMQ_MNESIA_BASE="$run/rabbitmq-mnesia" \
    RABBITMQ_LOG_BASE="$run" ERL_EPMD_ADDRESS=127.0.0.1 \
    RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS="-kernel inet_dist_use_interface {127,0,0,1}"
  nohup /usr/lib/rabbitmq/bin/rabbitmq-server > "$run/rabbitmq.out" 2>&1 &
  touch "$run/rabbitmq.started"
fi
wait_up 5672 rabbitmq-server

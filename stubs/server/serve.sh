#!/bin/bash
# Starts or stops the replacement provisioning/sync/file server (stubs/server) for local runs.
# Usage: stubs/server/serve.sh start|stop|restart   (port: env STUB_PORT, default 8765;
# extra JVM options: env STUB_JAVA_OPTS, e.g. -Dstub.page=5 for small sync pages)
# Classes, pid file and log (one line per request) go to target/stubs-server/ under the project root.
set -e
cd "$(dirname "$0")/../.."
PORT="${STUB_PORT:-8765}"
OUT=target/stubs-server
PID="$OUT/server.pid"
SRC=stubs/server/src

running() { [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; }

start() {
    if running; then echo "stub server already running (pid $(cat "$PID"))"; return 0; fi
    mkdir -p "$OUT/classes"
    if [ -z "$(find "$OUT/classes" -name Server.class 2>/dev/null)" ] || [ -n "$(find "$SRC" -newer "$OUT/classes/stubserver/Server.class" -name '*.java')" ]; then
        javac -d "$OUT/classes" "$SRC"/stubserver/*.java
    fi
    STUB_PORT="$PORT" nohup java -Djava.awt.headless=true $STUB_JAVA_OPTS -cp "$OUT/classes" stubserver.Server stubs/server/seed.xml \
        >> "$OUT/server.log" 2>&1 &
    echo $! > "$PID"
    for _ in $(seq 1 100); do
        if ! running; then break; fi
        if (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; then
            echo "stub server on http://127.0.0.1:$PORT/ (pid $(cat "$PID"), log $OUT/server.log)"
            return 0
        fi
        sleep 0.1
    done
    echo "stub server did not start; see $OUT/server.log" >&2
    tail -5 "$OUT/server.log" >&2
    return 1
}

stop() {
    if running; then
        kill "$(cat "$PID")"
        for _ in $(seq 1 50); do running || break; sleep 0.1; done
        echo "stub server stopped"
    fi
    rm -f "$PID"
}

case "$1" in
    start) start ;;
    stop) stop ;;
    restart) stop; start ;;
    *) echo "usage: $0 start|stop|restart" >&2; exit 2 ;;
esac

#!/bin/sh
# Stops the network node started with the given key:  network-node-kill.sh -key CREATION_ID
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
[ "$1" = "-key" ] || { echo "Usage: $0 -key KEY" >&2; exit 2; }
PID_FILE="$HOME_DIR/run/$2.pid"
if [ -f "$PID_FILE" ] && kill "$(cat "$PID_FILE")" 2>/dev/null; then
    rm -f "$PID_FILE"
else
    echo "No such process: $2" >&2
    exit 1
fi

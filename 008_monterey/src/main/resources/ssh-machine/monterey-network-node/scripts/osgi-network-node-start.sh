#!/bin/sh
# Starts a network node in the background, as Machine.createNode does:
#   osgi-network-node-start.sh -key CREATION_ID 'key=value lines'
# The key=value lines are the node's properties; javax.net.ssl.* ones (e.g. the truststore copied
# to HOME/conf/truststore) are also given to the JVM. Reads HOME/conf/env.sh (JAVA, CLASSPATH,
# JAVA_OPTS). The process id is kept in HOME/run/KEY.pid for network-node-kill.sh.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
. "$HOME_DIR/conf/env.sh"
[ "$1" = "-key" ] || { echo "Usage: $0 -key CREATION_ID 'properties'" >&2; exit 2; }
KEY=$2
PROPS=$3
SSL_OPTS=$(printf '%s\n' "$PROPS" | sed -n 's/^\(javax\.net\.ssl\.[A-Za-z]*\)=\(.*\)$/-D\1=\2/p' | tr '\n' ' ')
mkdir -p "$HOME_DIR/run" "$HOME_DIR/logs"
nohup "$JAVA" $JAVA_OPTS $SSL_OPTS -cp "$CLASSPATH" com.soltator.monterey.node.runtime.NetworkNodeStarter "$PROPS" \
    > "$HOME_DIR/logs/$KEY.log" 2>&1 < /dev/null &
echo $! > "$HOME_DIR/run/$KEY.pid"

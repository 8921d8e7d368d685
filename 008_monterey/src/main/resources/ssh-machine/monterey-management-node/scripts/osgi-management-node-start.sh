#!/bin/sh
# Starts a management node in the background, as the ssh deployment service does:
#   osgi-management-node-start.sh -address HOST -port NODE_PORT -networkId ID -key KEY -webConfig FILE
# Reads HOME/conf/env.sh (JAVA, CLASSPATH, JAVA_OPTS of this machine) and the conf files beside it
# (jmx.conf, management.conf; web.conf and web-users.conf are copied in by the deployment service).
# The process id is kept in HOME/run/KEY.pid for management-node-kill.sh; output goes to HOME/logs/KEY.log.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
. "$HOME_DIR/conf/env.sh"
while [ $# -gt 0 ]; do
    case "$1" in
        -address) ADDRESS=$2 ;;
        -port) PORT=$2 ;;
        -networkId) NETWORK_ID=$2 ;;
        -key) KEY=$2 ;;
        -webConfig) WEB_CONFIG=$2 ;;
        *) echo "Unknown argument: $1" >&2; exit 2 ;;
    esac
    shift 2
done
mkdir -p "$HOME_DIR/run" "$HOME_DIR/logs"
nohup "$JAVA" $JAVA_OPTS -Dcom.soltator.monterey.hostname="$ADDRESS" -cp "$CLASSPATH" \
    com.soltator.monterey.network.control.main.ManagementNodeStarter \
    confdir="$HOME_DIR/conf" webConfig="$WEB_CONFIG" preferredSocketAddress="$ADDRESS:$PORT" networkId="$NETWORK_ID" \
    > "$HOME_DIR/logs/$KEY.log" 2>&1 < /dev/null &
echo $! > "$HOME_DIR/run/$KEY.pid"

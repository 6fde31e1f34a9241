#!/bin/bash
# Starts the test mosquitto broker (1883 plain, 8883 TLS, 8884 TLS with client certificate)
# unless one already listens on 1883.
cd "$(dirname "$0")" || exit 1
PATH="$PATH:/usr/sbin"
if (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then exit 0; fi
mosquitto -c mosquitto.conf -d || exit 1
for i in $(seq 1 50); do
  (exec 3<>/dev/tcp/127.0.0.1/8884) 2>/dev/null && exit 0
  sleep 0.1
done
echo "broker did not start" >&2; exit 1

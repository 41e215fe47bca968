#!/bin/sh
# Starts the stand-in server (server.py) in the background unless it already answers, then waits until it does.
dir=$(cd "$(dirname "$0")" && pwd)
up() {
    curl -sf -o /dev/null --max-time 2 --cacert "$dir/.gen/cert.pem" --resolve app.service.example:443:127.0.0.1 \
        https://app.service.example/pb/product/sts/timbres
}
up && exit 0
mkdir -p "$dir/.gen"
setsid nohup python3 "$dir/server.py" </dev/null >>"$dir/.gen/server.log" 2>&1 &
i=0
until up; do
    i=$((i + 1))
    if [ $i -ge 150 ]; then echo "stand-in server did not start; see $dir/.gen/server.log" >&2; exit 1; fi
    sleep 0.2
done

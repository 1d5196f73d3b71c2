#!/usr/bin/env bash
# Builds the app and runs its tests, with the backend stand-in (stubs/server.py) running beside
# them. Arguments go to Maven.
set -eu
cd "$(dirname "$0")"
mkdir -p target
# The update the stand-in offers; the tests download it only through Robolectric's DownloadManager.
printf 'PK\003\004' > target/update.apk
python3 stubs/server.py --update-version 112 --update-apk target/update.apk > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do
  (echo > /dev/tcp/127.0.0.1/8080) 2>/dev/null && break
  sleep 0.1
done
mvn -B test "$@"

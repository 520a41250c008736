#!/usr/bin/env bash
# Starts the stand-in server on the sample content folder, then the app in Robolectric (StartApp):
# prints the home screen's text and writes its screenshot to target/home.png.
set -euo pipefail
cd "$(dirname "$0")"
java stubs/server/StubServer.java 18080 stubs/content &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/localhost/18080) 2>/dev/null && break; sleep 0.2; done
mvn -B -q "$@" test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dmaven.test.redirectTestOutputToFile=true
cat target/surefire-reports/*StartApp-output.txt 2>/dev/null | sed -n '/== Screen text ==/,/== Screenshot/p'

#!/usr/bin/env bash
# Starts the app here with what it needs from stubs/: an H2 server standing in for the remote SQL
# Server (stubs/schema.sql and stubs/example.sql loaded; 127.0.0.1:1433, database inw, login sa,
# password sa), the licence service stand-in on 127.0.0.1:8099 (it refuses every licence; the app
# reaches it through the JVM's proxy settings), then the app's launcher activity under Robolectric
# with the steps given as arguments (see README.md). Both servers stop when the app does.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B dependency:build-classpath -DincludeArtifactIds=h2 -Dmdep.outputFile=target/h2.classpath
h2=$(cat target/h2.classpath)
rm -rf target/remote
for script in stubs/schema.sql stubs/example.sql; do
    java -cp "$h2" org.h2.tools.RunScript -url "jdbc:h2:./target/remote/inw;MODE=MSSQLServer" -user sa -password sa -script $script
done
java -cp "$h2" org.h2.tools.Server -tcp -tcpPort 1433 -baseDir "$PWD/target/remote" > /dev/null & servers=$!
java stubs/server/licence/LicenceService.java 8099 & servers="$servers $!"
trap 'kill $servers' EXIT
for port in 1433 8099; do
    until (exec 3<>/dev/tcp/127.0.0.1/$port) 2> /dev/null; do sleep 0.5; done
done
mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8099 \
    -Dsteps="$*" | sed -n '/^== /,/^\[INFO\] Tests run/p' | grep -v '^\[INFO\]'

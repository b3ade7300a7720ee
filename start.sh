#!/usr/bin/env bash
# The start: builds the app, then launches MainActivity in Robolectric as Android launches it
# (com.elvidex.whatsavy.Start). Commands for it are read from standard input; see README.md.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.elvidex.whatsavy.Start

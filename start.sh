#!/usr/bin/env bash
# The app's start: builds, then runs AppStart, which starts the stand-in servers of stubs/
# and does the phone's part under Robolectric, saving each screen under target/screens.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.keyStore=target/standin-tls.p12 -Djavax.net.ssl.keyStorePassword=standin \
  -Djavax.net.ssl.trustStore=target/standin-tls.p12 -Djavax.net.ssl.trustStorePassword=standin \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" th.co.peltebex.hpack.AppStart

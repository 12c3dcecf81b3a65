#!/usr/bin/env bash
# Starts QIK Client from the repository root, with the QIK device stand-in (stubs/jd2xx) plugged in
# through a copy of stubs/qik-device.txt under target/, and the web service stand-in
# (stubs/server) started in the background unless it already listens; it is left running.
# Options such as -Dname=value are passed on to the Java VM.
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
[ -e target/qik-device.txt ] || cp stubs/qik-device.txt target/qik-device.txt
listening() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if ! listening; then
    nohup java -cp target/classes server.WebServiceStandIn > target/web-service.log 2>&1 &
    for i in $(seq 50); do listening && break; sleep 0.2; done
fi
exec java -Djd2xx.device=target/qik-device.txt -Djdk.net.hosts.file=stubs/hosts \
    -Djavax.net.ssl.trustStore=stubs/stand-in.p12 -Djavax.net.ssl.trustStorePassword=stand-in \
    "$@" -cp "target/classes:$(cat target/classpath.txt)" net.tallanex.qik.QIKClient

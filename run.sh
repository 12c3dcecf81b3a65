#!/usr/bin/env bash
# Starts QIK Client from the repository root, with the QIK device stand-in (stubs/jd2xx) plugged in
# through a copy of stubs/qik-device.txt under target/. Options such as -Dname=value are passed on
# to the Java VM.
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
[ -e target/qik-device.txt ] || cp stubs/qik-device.txt target/qik-device.txt
exec java -Djd2xx.device=target/qik-device.txt "$@" -cp "target/classes:$(cat target/classpath.txt)" net.tallanex.qik.QIKClient

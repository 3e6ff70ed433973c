#!/bin/bash
# Starts the game in MicroEmulator's window, as a phone runs it, with the stand-in score server
# (stubs/ScoreServer.java) beside it on this machine. Extra arguments go to the emulator, e.g.
# --resizableDevice 240 320. SCORE_PORT sets the stand-in's port.
set -eu
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
port=${SCORE_PORT:-18765}
java stubs/ScoreServer.java "$port" &
server=$!
trap 'kill $server' EXIT
# the game keeps its score server's address; the proxy setting sends its requests to the stand-in
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "target/classes:$(cat target/classpath.txt)" \
	org.microemu.app.Main --appclassloader system --propertiesjad Plikpla.jad --quit "$@" Plikpla

#!/bin/bash
# Starts the game in MicroEmulator's window, as a phone runs it. Extra arguments go to the
# emulator, e.g. --resizableDevice 240 320.
set -eu
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
	--appclassloader system --propertiesjad Plikpla.jad --quit "$@" Plikpla

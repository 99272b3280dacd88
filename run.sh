#!/bin/sh
# Builds what changed, starts the lyrics service stand-in, then the app in MicroEmulator's window;
# the service stops when the window closes. On a machine without a display: xvfb-run ./run.sh
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" service.LyricsService 18765 stubs/service-data &
SERVICE=$!
trap 'kill $SERVICE' EXIT INT TERM
java -cp "$CP" org.microemu.app.Main --usesystemclassloader --impl org.microemu.cldc.file.FileSystem \
    --propertiesjad target/pelvazo.jad com.pelvazo.app.LyricsMidlet

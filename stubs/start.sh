#!/usr/bin/env bash
# Starts, for trying the plugin here, the Antepedia Reporter stand-in (stubs/reporter, user admin,
# password admin) and Hudson 1.395 with the built plugin installed, both on 127.0.0.1.
# Ports: REPORTER_PORT (8180) and HUDSON_PORT (8080); Hudson's home: HUDSON_HOME (target/hudson-home).
set -e
cd "$(dirname "$0")/.."
REPORTER_PORT=${REPORTER_PORT:-8180}
HUDSON_PORT=${HUDSON_PORT:-8080}
HUDSON_HOME=${HUDSON_HOME:-$PWD/target/hudson-home}

mvn -q -B package -DskipTests
mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact=org.jvnet.hudson.main:hudson-war:1.395:war -DoutputDirectory=target
mkdir -p "$HUDSON_HOME/plugins"
cp target/AntepediaReporter-CI-plugin.war "$HUDSON_HOME/plugins/AntepediaReporter-CI-plugin.hpi"

mvn -q -B exec:java -Dexec.args="$REPORTER_PORT admin admin" &
trap 'kill $! 2>/dev/null' EXIT

java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
     --add-opens java.base/java.lang.reflect=ALL-UNNAMED --add-opens java.base/java.text=ALL-UNNAMED \
     --add-opens java.desktop/java.awt.font=ALL-UNNAMED -DHUDSON_HOME="$HUDSON_HOME" \
     -cp target/hudson-war-1.395.war stubs/Launcher.java --httpPort="$HUDSON_PORT" --httpListenAddress=127.0.0.1 --ajp13Port=-1

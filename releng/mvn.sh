#!/bin/bash
# Runs Maven 3.9.9 (Tycho 4 needs Maven 3.9), fetched once as an artifact by the system's mvn.
set -euo pipefail
home="${HOME}/.m2/apache-maven-3.9.9"
if [ ! -x "$home/bin/mvn" ]; then
  mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
    -Dartifact=org.apache.maven:apache-maven:3.9.9:zip:bin -DoutputDirectory="$(dirname "$home")"
fi
exec "$home/bin/mvn" "$@"

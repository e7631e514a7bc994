#!/usr/bin/env bash
# Starts the stand-in server with the plug-in: builds what is missing, lays out the server folder
# (default ./server, or the first argument) and reads console lines from standard input.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
dir=${1:-$root/server}
if [ ! -f "$root/plugin/target/PelvaVel.jar" ] || [ ! -f "$root/stubs/target/standin.jar" ]; then
  mvn -q -f "$root/pom.xml" package -DskipTests >&2
fi
mkdir -p "$dir/plugins"
cp "$root/plugin/target/PelvaVel.jar" "$dir/plugins/"
cd "$dir"
exec java -jar "$root/stubs/target/standin.jar"

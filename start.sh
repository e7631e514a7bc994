#!/usr/bin/env bash
# Starts the stand-in server with the plug-in: builds what is missing, lays out the server folder
# (default ./server, or the first argument) and reads console lines from standard input.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
dir=${1:-$root/server}
if [ ! -f "$root/plugin/target/PelvaVel.jar" ] || [ ! -f "$root/stubs/target/standin.jar" ]; then
  mvn -q -f "$root/pom.xml" package -DskipTests >&2
fi
mkdir -p "$dir/plugins/PelvaVel"
# A first start points the plug-in at the stand-ins; the jar's config.yml supplies every other key.
if [ ! -f "$dir/plugins/PelvaVel/config.yml" ]; then
  cat > "$dir/plugins/PelvaVel/config.yml" <<'YAML'
# Written by start.sh for the stand-in server: e-mail goes to its SMTP stand-in (GreenMail).
# Every key left out comes from the plug-in's own config.yml.
email:
  enabled: true
  smtp: {host: 127.0.0.1, port: 3025, security: NONE, from: login@server.test}
YAML
fi
cp "$root/plugin/target/PelvaVel.jar" "$dir/plugins/"
cd "$dir"
exec java -jar "$root/stubs/target/standin.jar"

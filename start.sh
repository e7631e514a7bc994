#!/usr/bin/env bash
# Starts the stand-in server with the plug-in: builds what is missing, lays out the server folder
# (default ./server, or the first argument) and reads console lines from standard input.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
dir=${1:-$root/server}
if [ ! -f "$root/plugin/target/PelvaVel.jar" ] || [ ! -f "$root/stubs/target/standin.jar" ]; then
  mvn -q -f "$root/pom.xml" package -DskipTests >&2
fi
# The web API stand-ins answer HTTPS for these names: a hosts file points them at this machine and a
# trust store holds the certificate made for them, both given to the server's JVM.
tls="$root/stubs/target/tls"
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext SAN=dns:api.telegram.org,dns:discord.com,dns:api.mojang.com,dns:api.country.is \
    -keystore "$tls/https.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  keytool -exportcert -alias standin -keystore "$tls/https.p12" -storepass changeit -file "$tls/standin.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias standin -file "$tls/standin.cer" -keystore "$tls/trust.p12" -storetype PKCS12 \
    -storepass changeit >/dev/null 2>&1
  echo "127.0.0.1 localhost api.telegram.org discord.com api.mojang.com api.country.is" > "$tls/hosts"
fi
mkdir -p "$dir/plugins/PelvaVel"
# A first start points the plug-in at the stand-ins; the jar's config.yml supplies every other key.
if [ ! -f "$dir/plugins/PelvaVel/config.yml" ]; then
  cat > "$dir/plugins/PelvaVel/config.yml" <<'YAML'
# Written by start.sh for the stand-in server: e-mail goes to its SMTP stand-in (GreenMail), the bots
# to its Telegram and Discord stand-ins. Every key left out comes from the plug-in's own config.yml.
email:
  enabled: true
  smtp: {host: 127.0.0.1, port: 3025, security: NONE, from: login@server.test}
two-factor:
  telegram: {enabled: true, bot-token: '1000:standin', bot-username: LoginPlusBot}
  discord: {enabled: true, bot-token: standin-bot-token}
YAML
fi
cp "$root/plugin/target/PelvaVel.jar" "$dir/plugins/"
cd "$dir"
exec java -Djdk.net.hosts.file="$tls/hosts" -Djavax.net.ssl.trustStore="$tls/trust.p12" \
  -Djavax.net.ssl.trustStorePassword=changeit -Dstandin.keystore="$tls/https.p12" -jar "$root/stubs/target/standin.jar"

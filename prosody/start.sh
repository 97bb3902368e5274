#!/bin/bash
# Starts Debian's prosody on 127.0.0.1:5222 with prosody.cfg.lua for the messaging tests. Makes a
# self-signed certificate for the server's domains (and 127.0.0.1, for the HTTPS stand-ins), a
# PKCS12 keystore with it and a truststore that the test JVM trusts. Everything lives in DIR.
set -e
DIR=${GARVIDOR_PROSODY_DIR:-/tmp/garvidor-prosody}
HERE=$(cd "$(dirname "$0")" && pwd)
if [ -f "$DIR/prosody.pid" ] && kill -0 "$(cat "$DIR/prosody.pid")" 2>/dev/null; then
  exit 0
fi
mkdir -p "$DIR/data" "$DIR/certs"
if [ ! -f "$DIR/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=xmpp.messaging.example" \
    -addext "subjectAltName=DNS:push1-2.xmpp.messaging.example,DNS:xmpp.messaging.example,DNS:xmpp.vendor.example,DNS:localhost,IP:127.0.0.1" \
    -keyout "$DIR/server.key" -out "$DIR/server.crt" 2>/dev/null
  openssl pkcs12 -export -in "$DIR/server.crt" -inkey "$DIR/server.key" -name server -passout pass:changeit -out "$DIR/server.p12"
  rm -f "$DIR/truststore.p12"
  keytool -importcert -noprompt -alias server -file "$DIR/server.crt" -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
fi
chmod 644 "$DIR/server.key"
sed "s#@DIR@#$DIR#g" "$HERE/prosody.cfg.lua" > "$DIR/prosody.cfg.lua"
prosodyctl --config "$DIR/prosody.cfg.lua" start >/dev/null 2>&1 || prosody --config "$DIR/prosody.cfg.lua" -D
for i in $(seq 1 50); do
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
  sleep 0.2
done
echo "prosody did not start, see $DIR/prosody.log $DIR/prosody.err" >&2
exit 1

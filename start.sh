#!/bin/bash
# Starts the local stand-in server (Prosody with stubs/prosody) and then the MIDlet in MicroEmulator.
#   ./start.sh            build, start Prosody, run the MIDlet in a MicroEmulator window
#   ./start.sh server     start only Prosody (in the background) and return
#   ./start.sh stop       stop the Prosody started here
# Settings (environment): QUABEDOR_SERVER_IP (default 127.0.0.1), QUABEDOR_HOME (scratch folder, default /tmp/quabedor).
set -e
cd "$(dirname "$0")"
export QUABEDOR_SERVER_IP=${QUABEDOR_SERVER_IP:-127.0.0.1}
export QUABEDOR_HOME=${QUABEDOR_HOME:-/tmp/quabedor}
export QUABEDOR_STUBS=$PWD/stubs
export QUABEDOR_PROSODY_DATA=$QUABEDOR_HOME/prosody
mkdir -p "$QUABEDOR_PROSODY_DATA"
# the service's host names resolve to the server's address
sed "s/^127\.0\.0\.1 \([a-z0-9.]*talk\(wave\|ora\)\)/$QUABEDOR_SERVER_IP \1/" stubs/hosts > "$QUABEDOR_HOME/hosts"
# the HTTPS stand-in for www.talkora.example: a self-signed certificate, which the MIDlet's JVM trusts
if [ ! -f "$QUABEDOR_HOME/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=www.talkora.example -addext subjectAltName=DNS:www.talkora.example \
        -keyout "$QUABEDOR_PROSODY_DATA/talkora.key" -out "$QUABEDOR_PROSODY_DATA/talkora.crt" 2>/dev/null
    keytool -importcert -noprompt -alias talkora -file "$QUABEDOR_PROSODY_DATA/talkora.crt" -storetype PKCS12 \
        -keystore "$QUABEDOR_HOME/truststore.p12" -storepass changeit >/dev/null 2>&1
fi

pidfile=$QUABEDOR_PROSODY_DATA/prosody.pid
if [ "$1" = stop ]; then
    [ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null || true
    exit 0
fi
if ! { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }; then
    prosody --config stubs/prosody/prosody.cfg.lua > "$QUABEDOR_PROSODY_DATA/console.log" 2>&1 &
    for i in $(seq 50); do
        (exec 3<>/dev/tcp/$QUABEDOR_SERVER_IP/5222) 2>/dev/null && break
        sleep 0.2
    done
fi
[ "$1" = server ] && exit 0

[ -d target/classes/unnamed ] || mvn -q -DskipTests package
ME=$(mvn -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout -Dmdep.includeArtifactIds=microemulator)
# the stand-in camera (stubs/javax/microedition/media) takes PNG and JPEG snapshots
# MicroEmulator's own class loader would swap the splash's Timer for its MIDletTimer, whose thread can miss a schedule
# made right after it starts (the program then stays on the splash): the system class loader keeps java.util.Timer
exec java -Djdk.net.hosts.file="$QUABEDOR_HOME/hosts" -Duser.home="$QUABEDOR_HOME" \
    -Djavax.net.ssl.trustStore="$QUABEDOR_HOME/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit -Dvideo.snapshot.encodings="encoding=png encoding=jpeg" \
    -cp "target/classes:$ME" org.microemu.app.Main --usesystemclassloader com.quabedor.Quabedor --propertiesjad src/main/jad/Quabedor.jad "$@"

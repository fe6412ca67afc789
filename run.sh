#!/usr/bin/env bash
# Starts the Pulse launcher inside Equinox: builds if needed, starts the Pulse server
# stand-in, writes the Equinox configuration and launches with the given application
# arguments (-noPulseUpdate, -edit <file>, -inviteID <id>, -uninstallProfile <id>, ...).
#   ./run.sh [application args]   start the program (under xvfb-run where there is no display)
#   ./run.sh --tests              build, then run the tests inside Equinox
set -euo pipefail
ROOT=$(cd "$(dirname "$0")" && pwd)
DEPS=$ROOT/target/deps
APP=com.privavik.pulse2.client.launcher.ui.ID
TESTS=false
if [ "${1:-}" = "--tests" ]; then
	TESTS=true
	shift
	APP=com.privavik.pulse2.client.launcher.ui.tests
	RUN=$ROOT/target/test-run
	PORT=${PULSE_TEST_PORT:-8766}
	rm -rf "$RUN"
	RUN_OPTS="-Dpulse.test.data=$RUN/server-data -Dcom.privavik.pulse.client.install.root=$RUN/installs -Dcom.privavik.pulse.client.shortcut.dir=none"
else
	RUN=${PULSE_RUN:-$ROOT/target/run}
	PORT=${PULSE_PORT:-8765}
	RUN_OPTS="-Dcom.privavik.pulse.launcher.update.site=http://127.0.0.1:$PORT/site"
fi

if $TESTS || [ ! -d "$DEPS" ] || [ -z "$(ls "$ROOT"/target/*-provisioning.jar 2>/dev/null)" ]; then
	(cd "$ROOT" && mvn -q -B package)
fi

# jars without OSGi headers, wrapped as folder bundles
wrap() {
	local name=$1 dir=$RUN/bundles/$1 cp="" pkgs
	shift
	mkdir -p "$dir/META-INF"
	for j in "$@"; do
		cp "$j" "$dir/"
		cp="$cp${cp:+,}$(basename "$j")"
	done
	pkgs=$(for j in "$@"; do unzip -Z1 "$j"; done | grep '\.class$' | grep -v '^META-INF' \
		| sed 's#/[^/]*$##' | sort -u | tr / . | sed 's/$/;version="1.3.0"/' | paste -sd,)
	{
		echo "Manifest-Version: 1.0"
		echo "Bundle-ManifestVersion: 2"
		echo "Bundle-SymbolicName: $name"
		echo "Bundle-Version: $VERSION"
		echo "Bundle-ClassPath: $cp" | fold -w 70 | sed '2,$s/^/ /'
		echo "Export-Package: $pkgs" | fold -w 70 | sed '2,$s/^/ /'
		echo "DynamicImport-Package: *"
	} > "$dir/META-INF/MANIFEST.MF"
	BUNDLES="$BUNDLES,reference:file:$dir"
}

BUNDLES=""
for j in "$DEPS"/*.jar "$ROOT"/target/com.privavik.pulse2.client.launcher.ui-*.jar; do
	case $(basename "$j") in
		org.eclipse.osgi-*|org.eclipse.equinox.launcher-*|batik-*|xmlgraphics-*|xml-apis-ext-*|commons-logging-*|commons-jxpath-*) ;;
		junit-*|opentest4j-*|apiguardian-*|*-tests.jar) $TESTS && BUNDLES="$BUNDLES,reference:file:$j" ;;
		org.apache.felix.scr-*) BUNDLES="$BUNDLES,reference:file:$j@1:start" ;;
		*) BUNDLES="$BUNDLES,reference:file:$j" ;;
	esac
done
VERSION=1.17.0 wrap org.apache.batik.css "$DEPS"/batik-*.jar "$DEPS"/xmlgraphics-commons-*.jar \
	"$DEPS"/xml-apis-ext-*.jar "$DEPS"/commons-logging-*.jar
VERSION=1.3.0 wrap org.apache.commons.jxpath "$DEPS"/commons-jxpath-*.jar

mkdir -p "$RUN/configuration"
cat > "$RUN/configuration/config.ini" <<EOF
osgi.bundles=${BUNDLES#,}
osgi.bundles.defaultStartLevel=4
osgi.framework.activeStartLevel=6
eclipse.application=$APP
EOF

# the Pulse server stand-in, with its own copy of the data
SERVER_PID=""
if ! (echo > "/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
	[ -d "$RUN/server-data" ] || cp -r "$ROOT/stubs/pulse-server/data" "$RUN/server-data"
	java "$ROOT/stubs/pulse-server/PulseServer.java" "$PORT" "$RUN/server-data" > "$RUN/server.log" 2>&1 &
	SERVER_PID=$!
	trap '[ -n "$SERVER_PID" ] && kill $SERVER_PID 2>/dev/null' EXIT
	for _ in $(seq 1 100); do
		(echo > "/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
		sleep 0.2
	done
fi

set +e
RC=23
# 23 = IApplication.EXIT_RESTART (the launcher updated itself): start again; p2.httpRule=allow keeps the
# stand-in's http site on http (p2 otherwise asks for https)
while [ $RC -eq 23 ]; do
	java -Dosgi.compatibility.bootdelegation=true \
		-Dosgi.framework="file:$(ls "$DEPS"/org.eclipse.osgi-*.jar)" \
		-Dcom.privavik.pulse.server.url="http://127.0.0.1:$PORT/" \
		-Dp2.httpRule=allow \
		${RUN_OPTS:-} ${PULSE_JAVA_OPTS:-} \
		-jar "$(ls "$DEPS"/org.eclipse.equinox.launcher-*.jar)" \
		-install "$RUN" -configuration "$RUN/configuration" -data "$RUN/workspace" \
		-consoleLog -nosplash "$@"
	RC=$?
done
exit $RC

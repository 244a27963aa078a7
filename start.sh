#!/usr/bin/env bash
# Starts the plug-in in its OSGi host: builds when needed, starts UnboundID's in-memory LDAP server
# from stubs/urm.ldif on the port that stubs/node.properties names, runs Equinox with Felix SCR,
# the plug-in and the host stand-in through the host's launcher stand-in, and stops the LDAP server when Equinox ends.
# Arguments go to the framework's JVM, e.g. -Durm.disabled=true.
set -euo pipefail
cd "$(dirname "$0")"
jar=target/com.tallarix.urm.core.impl-1.0.0.jar
if [ ! -f "$jar" ] || [ -n "$(find pom.xml src/main stubs META-INF OSGI-INF -newer "$jar" -print -quit)" ]; then
	mvn -q -B package -DskipTests
fi

port=$(sed -n 's/^urm-userPort=//p' stubs/node.properties)
java -cp target/ldap/unboundid-ldapsdk-*.jar com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
	--baseDN ou=urm --port "$port" --ldifFile stubs/urm.ldif \
	--additionalBindDN "cn=Directory Manager" --additionalBindPassword secret > target/ldap/server.log 2>&1 &
ldap=$!
trap 'kill $ldap 2>/dev/null || true' EXIT
until grep -q "Listening for client connections" target/ldap/server.log; do
	kill -0 $ldap 2>/dev/null || { cat target/ldap/server.log; exit 1; }
	sleep 0.2
done

# The host's bundles at start level 2, the plug-in at 3, the host stand-in at 4.
bundles=""
for b in target/bundles/*.jar; do
	case "$b" in *org.eclipse.osgi-*) framework=$b ;; *) bundles="$bundles,reference:file:$PWD/$b@2:start" ;; esac
done
mkdir -p target/equinox
cat > target/equinox/config.ini <<INI
osgi.bundles=${bundles#,},reference:file:$PWD/$jar@3:start,reference:file:$PWD/${jar%.jar}-host.jar@4:start
osgi.bundles.defaultStartLevel=4
osgi.clean=true
eclipse.ignoreApp=true
INI
java "$@" -Durm.node=stubs/node.properties -Durm.prefs=target/login.properties -cp "$framework:${jar%.jar}-host.jar" \
	com.tallarix.urm.host.Launcher -configuration target/equinox -consoleLog

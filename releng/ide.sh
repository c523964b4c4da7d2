#!/bin/bash
# Starts the Eclipse IDE (org.eclipse.ui.ide.workbench) on the current DISPLAY with the plug-in and the
# CDT stand-in installed, from the bundles Tycho resolved for the UI tests (built first when missing).
# Usage: releng/ide.sh [workspace-folder] [IDE arguments...]; default workspace: target/workspace.
# JAVA_OPTS adds JVM options (for example -Duser.home=... to use another roaming folder).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
ini="$top/target/work-ui/configuration/config.ini"
jar="$top/target/fr.ac6.mcu.ide-1.0.0-SNAPSHOT.jar"
stub="$top/stubs/cdt/target/org.eclipse.cdt.standin-1.0.0-SNAPSHOT.jar"
[ -f "$ini" ] && [ -f "$jar" ] || "$top/releng/mvn.sh" -q -f "$top/releng/pom.xml" verify
ws=$(realpath -m "${1:-$top/target/workspace}"); shift || true
ide="$ws.ide"
rm -rf "$ide"; mkdir -p "$ide/plugins" "$ide/configuration"
cp "$jar" "$stub" "$ide/plugins/"
fw=$(sed -n 's#^osgi.framework=file\\:##p' "$ini")
list=""
for f in $(sed -n 's/^osgi.bundles=//p' "$ini" | tr ',' '\n' | sed -e 's#^reference\\:file\\:##' -e 's#@.*$##' \
    | grep '\.jar$' | grep -v -E '/org/eclipse/tycho/|/org/junit/|/opentest4j/|/apiguardian/|-SNAPSHOT' | sort -u) "$ide"/plugins/*.jar; do
  case "$(basename "$f")" in
    org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-*) continue;;
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) e="reference:file:$f@2:start";;
    org.eclipse.core.runtime-*) e="reference:file:$f@start";;
    *) e="reference:file:$f";;
  esac
  list="${list:+$list,}$e"
done
cat > "$ide/configuration/config.ini" <<INI
osgi.framework=file:$fw
osgi.bundles=$list
osgi.bundles.defaultStartLevel=4
osgi.install.area=file:$ide
eclipse.application=org.eclipse.ui.ide.workbench
osgi.instance.area=file:$ws
osgi.bundlefile.limit=100
INI
launcher=$(ls "${fw%%/org/eclipse/platform/*}"/org/eclipse/platform/org.eclipse.equinox.launcher/1.6.700/*-1.6.700.jar)
exec java ${JAVA_OPTS:-} -jar "$launcher" -configuration "file:$ide/configuration" "$@"

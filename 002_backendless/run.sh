#!/usr/bin/env bash
# Starts the code runner: ./run.sh local (debug session, settings in runner.properties)
# or ./run.sh cloud (worker, settings in cloud/runner.properties). Build first: mvn -B install -DskipTests
# Under the sandbox, file permissions are matched by canonical path, and the JDK makes no reflection
# accessor classes (customers' code may not create class loaders).
set -e
here=$(cd "$(dirname "$0")" && pwd)
case "${1:-local}" in
  local) cd "$here" ;;
  cloud) cd "$here/cloud" ;;
  *) echo "usage: $0 [local|cloud]" >&2; exit 2 ;;
esac
exec java --add-opens java.base/java.lang=ALL-UNNAMED -Djdk.io.permissionsUseCanonicalPath=true -Dsun.reflect.inflationThreshold=2147483647 \
  --add-exports java.base/sun.net.util=ALL-UNNAMED --add-exports java.base/sun.security.provider=ALL-UNNAMED \
  $JAVA_OPTS -cp "$here/target/coderunner-1.0-SNAPSHOT.jar:$here/target/lib/*" com.backendless.coderunner.CodeRunnerLoader

#!/usr/bin/env bash
# Starts one stand-in client with the mod, inside the project's own network namespace.
#   stubs/run-client.sh NAME [USERNAME]
# NAME picks the game folder run/NAME and the device (-Dworldferry.instance=NAME); USERNAME is the account
# (default "Player": two clients with the same username are the same account). Extra JVM options can be
# given in JAVA_OPTS, e.g. JAVA_OPTS=-Dworldferry.verifyMixins=true.
# Discovery broadcasts on every interface, so the client runs only inside the namespace "worldferry",
# created here when missing: lo up and a veth pair wf-a/wf-b in 10.77.0.0/24, both ends inside it.
set -euo pipefail
name=${1:?usage: stubs/run-client.sh NAME [USERNAME]}
username=${2:-Player}
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"

JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
export JAVA_HOME
export MAVEN_OPTS="${MAVEN_OPTS:---enable-native-access=ALL-UNNAMED --sun-misc-unsafe-memory-access=allow}"

stubs_jar=$HOME/.m2/repository/net/welvazo/worldferry-stubs/1.0.0/worldferry-stubs-1.0.0.jar
mod_jar=target/worldferry-1.0.0.jar
if [ ! -f "$stubs_jar" ] || [ ! -f "$mod_jar" ] || [ ! -f target/classpath.txt ]; then
    echo "Building the stand-ins and the mod..."
    mvn -q -f stubs/pom.xml install -DskipTests
    mvn -q package -DskipTests
    mvn -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/classpath.txt
fi

ns=worldferry
if ! ip netns list | grep -qw "$ns"; then
    ip netns add "$ns"
    ip -n "$ns" link set lo up
    ip -n "$ns" link add wf-a type veth peer name wf-b
    ip -n "$ns" addr add 10.77.0.1/24 broadcast 10.77.0.255 dev wf-a
    ip -n "$ns" addr add 10.77.0.2/24 broadcast 10.77.0.255 dev wf-b
    ip -n "$ns" link set wf-a up
    ip -n "$ns" link set wf-b up
fi

game_dir=run/$name
mkdir -p "$game_dir/saves" "$game_dir/config"
exec ip netns exec "$ns" "$JAVA_HOME/bin/java" -javaagent:"$stubs_jar" \
    -Dworldferry.instance="$name" \
    -Dorg.slf4j.simpleLogger.logFile=System.out -Dorg.slf4j.simpleLogger.showDateTime=true \
    -Dorg.slf4j.simpleLogger.dateTimeFormat=HH:mm:ss ${JAVA_OPTS:-} \
    -cp "$mod_jar:$(cat target/classpath.txt)" standin.StandInClient --gameDir "$game_dir" --username "$username"

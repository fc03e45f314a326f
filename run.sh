#!/usr/bin/env bash
# Starts the game in MicroEmulator 2.0.4 (240x320), building it first if needed.
# Uses $DISPLAY; without one it starts Xvfb on :99 (look: DISPLAY=:99 import -window root shot.png).
# Keys: F1/F2 soft keys, arrows, Enter fire, digits, * (no key gives #; quests are in the system menu). Saves: ~/.microemulator/suite-null/.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f target/game.jad ] || [ -n "$(find pom.xml src/main stubs -newer target/game.jad | head -1)" ]; then
    mvn -B -q -ntp package
fi
if [ ! -f target/classpath.txt ] || [ pom.xml -nt target/classpath.txt ]; then
    mvn -B -q -ntp dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
fi
if [ -z "${DISPLAY:-}" ]; then
    export DISPLAY=:99
    if [ ! -e /tmp/.X11-unix/X99 ]; then
        Xvfb :99 -screen 0 800x600x24 >/dev/null 2>&1 &
        xvfb=$!
        trap 'kill $xvfb' EXIT
        sleep 1
    fi
    echo "No display: running on Xvfb $DISPLAY"
fi
java -Dfile.encoding=UTF-8 -cp "$(cat target/classpath.txt)" org.microemu.app.Main \
    --resizableDevice 240 320 --appclasspath target/game.jar --propertiesjad target/game.jad GameMIDlet

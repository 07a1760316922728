#!/usr/bin/env bash
# Start command: builds the app and stubs/, then runs MainActivity under Robolectric as a field tablet
# (Supabase stand-in on 127.0.0.1, sample package in shared storage, tablet set up) and reads typed commands
# from standard input, printing the screen after each: screen, click TEXT, type HINT TEXT, dialog TEXT, back,
# tap X Y, drag X1 Y1 X2 Y2, camera ok|cancel, restart, network on|off, gps LAT LNG, shot FILE.png, quit.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.selreno.mavs.stubs.FieldTabletConsole

#!/usr/bin/env bash
# Lays out an installation <root>/Binary from target/ApplicationBootstrap.jar and the stand-ins.
set -euo pipefail
if [ $# -ne 1 ]; then
    echo "usage: stubs/install.sh <root>" >&2
    exit 2
fi
stubs=$(cd "$(dirname "$0")" && pwd)
jar_file="$stubs/../target/ApplicationBootstrap.jar"
[ -f "$jar_file" ] || { echo "build first: mvn -B package" >&2; exit 1; }
binary="$1/Binary"
mkdir -p "$binary"
classes=$(mktemp -d)
trap 'rm -rf "$classes"' EXIT
javac --release 17 -d "$classes" "$stubs/ProgramUpdater.java" "$stubs/SampleApplication.java"
cp "$jar_file" "$binary/ApplicationBootstrap.jar"
jar --create --file "$binary/ProgramUpdater.jar" --main-class ProgramUpdater \
    -C "$classes" ProgramUpdater.class
jar --create --file "$binary/SampleApplication.jar" -C "$classes" SampleApplication.class
echo "installed in $binary"

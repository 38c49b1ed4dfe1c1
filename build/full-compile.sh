#!/usr/bin/env bash
# Compiles every source file, pom.xml's exclude list ignored, and prints the javac error count
# per file (most first) and the total. Run from the project's root: bash build/full-compile.sh
cd "$(dirname "$0")/.." || exit 2
log=target/full-compile.log
mvn -B -q clean > /dev/null 2>&1
mkdir -p target
mvn -B -q -Pfull-compile compile > "$log" 2>&1
grep -oE '^\[ERROR\] /[^:]+\.java' "$log" | sed "s|^\[ERROR\] $PWD/||" | sort | uniq -c | sort -rn
echo "total: $(grep -cE '^\[ERROR\] /[^:]+\.java' "$log") errors (log: $log)"

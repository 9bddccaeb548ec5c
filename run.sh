#!/bin/sh
# Starts a MIDlet of the suite in MicroEmulator, on the memory card run/card (made here with a few
# sample folders and files; folder c is the root c/).
#   ./run.sh [--headless] [MIDlet class]      the class defaults to unnamed.Browser
set -e
cd "$(dirname "$0")"
mode=window
if [ "$1" = "--headless" ]; then mode=headless; shift; fi
midlet=${1:-unnamed.Browser}
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
home=$(pwd)/run/card
card=$home/.microemulator/filesystem
if [ ! -d "$card" ]; then
  mkdir -p "$card/c/Documents/Notes" "$card/c/Pictures" "$card/d/Music"
  printf 'Hello from the memory card.\nSecond line.\n' > "$card/c/readme.txt"
  printf 'A note in a folder.\n' > "$card/c/Documents/Notes/note.txt"
  printf 'Plan: list, copy, move.\n' > "$card/c/Documents/plan.txt"
  # c/sample.tar is the archive that example.TarExample lists and extracts.
  (cd "$card/c" && tar -cf sample.tar Documents readme.txt)
fi
cp="target/classes:$(cat target/classpath.txt)"
if [ $mode = headless ]; then
  exec java -Djava.awt.headless=true -Duser.home="$home" -cp "$cp" org.microemu.app.Headless \
    --impl org.microemu.cldc.file.FileSystem "$midlet"
fi
exec java -Duser.home="$home" -cp "$cp" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem "$midlet"

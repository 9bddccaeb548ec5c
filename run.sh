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
  # c/sample.zip opens like a folder in the file manager.
  (cd "$card/c" && jar -cMf sample.zip Documents readme.txt)
  # Three saved pages (3-byte length, 11 bytes, the title as UTF, no thumbnail) to open.
  mkdir -p "$card/c/pages"
  for page in One Two Three; do
    { printf '\000\000'; printf "\\$(printf %o $((15 + ${#page})))"; head -c 12 /dev/zero
      printf "\\$(printf %o ${#page})%s\\000\\000" "$page"; } > "$card/c/pages/$page.obml"
  done
  # Two pictures for the image viewer: the select key on one shows it, Next and Previous step.
  base64 -d > "$card/c/Pictures/sunset.png" <<'PNG'
iVBORw0KGgoAAAANSUhEUgAAAHgAAABaCAIAAAD8YgW4AAACRElEQVR42u3Q2UrUcRyG8fcivAjvRDO19UgrK/d93/dlHMdxHMdx
HMdxHJdERCQiIiIiIqIiIiIiIiIiIkQiQiQiwg7+J0InEtP7/R288LmB58Fh0YoQ4HdxWgjw68KyEODnxZQQ4MelJSHAQUlSCLB/
eVEI8P1KQgjw7eqCEOBraVwIsFc2LwTYLY8JAb5UzAkBPldGhQCfqmaFAB+rI0KADzUzQoD3tWEhwLu6aSHA2/qQEOBNw5QQ4HVj
UAjwqmlSCPCyOSAEeNEyIQR43uoXAjxrGxcCPG33CQEed4wJAR51jgoBHnaNCAEedA8LAe73DAkB7vUOCgHu9g0IAe709wsBbg/0
CQFuDfYKAW4O9QgBbgx3CwGuj3QJAXZGOx13+CT7OByvwPZYh5uO+fdvbuZgy9fumn9efJRrUdgcb3NKRi57nOrChr/VHRm87HEn
DesTLS7I+OKjXAjEaqDZ3H+97DFvRHqyyRxhtHkjUsFGW4TLHttMJKcaDNEuewxLkQjVWyFf9ljFIj5dZ8VktFUsYuFaEyaXPSa9
iM7UmDAcbdKLSKTahOFok16EZ6v4DC97+MkIRSv5zEfzkxGcq+AzH81PRiBWzmc+mp8M/3wZn/lofjJ88VI+89H8ZGTlxIVAo2mj
cxeEQKNpo08khECjaaPzFoVAo2mjTyaFQKNpo/OXhECjaaMLUkKg0bTRhctCoNG00afSQqDRtNGnV4RAo2mjz6wKgUbTRp9dEwKN
po0+ty4EGk0bff6aEGg0yR9oP46N21HS3AAAAABJRU5ErkJggg==
PNG
  base64 -d > "$card/c/Pictures/checks.png" <<'PNG'
iVBORw0KGgoAAAANSUhEUgAAAGAAAABACAIAAABqVuVZAAAAgklEQVR42u3asQ0AMAgDMM7hpt7OMb2BsamlzJHwGFF9ZpXpXuX1
/gIECBAgQIAAAQIECBAgQIAAAQoD+u3gbT8gQIAAAQIECBAgQIAAAQIECFAakMHMoggIECBAgAABAgQIECBAgAAB8h9kMLMoAgIE
CBAgQIAAAQIECBAgQIBigS7KQXnDdNEvgwAAAABJRU5ErkJggg==
PNG
fi
cp="target/classes:$(cat target/classpath.txt)"
if [ $mode = headless ]; then
  exec java -Djava.awt.headless=true -Duser.home="$home" -cp "$cp" org.microemu.app.Headless \
    --impl org.microemu.cldc.file.FileSystem "$midlet"
fi
exec java -Duser.home="$home" -cp "$cp" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem "$midlet"

#!/usr/bin/env bash
# GitService.show: -C <projectDir> -f <file> [-r <revision>]. Prints the file as it is in the revision (HEAD by default).
. "$(dirname "$0")/_common.sh"
[ -n "$FILE" ] || die "missing -f <file>"
g show "${REVISION:-HEAD}:${FILE#/}"

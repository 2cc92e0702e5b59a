#!/usr/bin/env bash
# GitService.reset: -C <projectDir> -f <file>. Puts the file back to its HEAD version, in the index and the working copy.
. "$(dirname "$0")/_common.sh"
[ -n "$FILE" ] || die "missing -f <file>"
g checkout HEAD -- "$FILE"

#!/usr/bin/env bash
# GitService.commit: -C <projectDir> [-p] -m <message>. Commits what is staged, then pushes when -p is given.
. "$(dirname "$0")/_common.sh"
[ -n "$MESSAGE" ] || die "missing -m <message>"
g commit -m "$MESSAGE"
if [ "$PUSH" = 1 ]; then
  g push -u origin HEAD
fi

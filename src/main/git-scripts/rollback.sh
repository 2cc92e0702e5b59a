#!/usr/bin/env bash
# GitService.rollback: -C <projectDir> -f <file>. Drops the unstaged changes of the file; an untracked file is removed.
. "$(dirname "$0")/_common.sh"
[ -n "$FILE" ] || die "missing -f <file>"
if g ls-files --error-unmatch -- "$FILE" >/dev/null 2>&1; then
  g checkout -- "$FILE"
else
  g clean -f -- "$FILE"
fi

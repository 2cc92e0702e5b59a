#!/usr/bin/env bash
# GitService.status (push state): -C <projectDir>. Lists the local commits that no remote has yet, one line each.
. "$(dirname "$0")/_common.sh"
if g rev-parse -q --verify HEAD >/dev/null; then
  g log --oneline HEAD --not --remotes
fi

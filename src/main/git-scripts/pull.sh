#!/usr/bin/env bash
# GitService.pull: -C <projectDir>. Merges the upstream of the current branch (origin/<same name> when none is set).
. "$(dirname "$0")/_common.sh"
if has_upstream; then
  g pull --no-rebase
else
  g pull --no-rebase origin "$(current_branch)"
fi

#!/usr/bin/env bash
# GitService.branchDelete: -C <projectDir> -b <branch>. Deletes the local branch (refused by git when it is not merged).
. "$(dirname "$0")/_common.sh"
[ -n "$BRANCH" ] || die "missing -b <branch>"
g branch -d "$BRANCH"

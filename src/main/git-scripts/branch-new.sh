#!/usr/bin/env bash
# GitService.branchNew: -C <projectDir> -b <branch>. Creates the branch from HEAD and checks it out.
. "$(dirname "$0")/_common.sh"
[ -n "$BRANCH" ] || die "missing -b <branch>"
g checkout -b "$BRANCH"

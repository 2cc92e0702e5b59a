#!/usr/bin/env bash
# GitService.checkout: -C <projectDir> -b <branch>. Checks out an existing branch (a remote-only branch gets a local tracking branch).
. "$(dirname "$0")/_common.sh"
[ -n "$BRANCH" ] || die "missing -b <branch>"
g checkout "$BRANCH" --

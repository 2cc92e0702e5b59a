#!/usr/bin/env bash
# GitService.behind: -C <projectDir>. Fetches, then prints how many commits the current branch is behind its upstream (0 without upstream).
. "$(dirname "$0")/_common.sh"
if g remote get-url origin >/dev/null 2>&1; then
  g fetch -q origin
fi
if has_upstream; then
  g rev-list --count 'HEAD..@{u}'
else
  echo 0
fi

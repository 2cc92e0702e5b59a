#!/usr/bin/env bash
# GitService.branchList: -C <projectDir>. Prints the local branches like `git branch -v`: "* name hash subject" for the current one, "  name hash subject" for the others.
. "$(dirname "$0")/_common.sh"
g branch --format='%(if)%(HEAD)%(then)*%(else) %(end) %(refname:short) %(objectname:short) %(contents:subject)' \
  | sed -E 's/^\* \(HEAD detached [^)]*\)/* HEAD/'

#!/usr/bin/env bash
# GitService.status (staged): -C <projectDir>. Prints "<code>TAB<file>" for each staged change (codes A M D U; renames as D + A).
. "$(dirname "$0")/_common.sh"
g diff --cached --name-status --no-renames | sed -E 's/^T\t/M\t/'

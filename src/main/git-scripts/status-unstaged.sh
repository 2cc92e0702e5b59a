#!/usr/bin/env bash
# GitService.status (unstaged): -C <projectDir>. Prints "<code>TAB<file>" for each unstaged change of a tracked file, then each untracked file alone on its line (= file to add).
. "$(dirname "$0")/_common.sh"
g diff --name-status --no-renames | sed -E 's/^T\t/M\t/'
g ls-files --others --exclude-standard

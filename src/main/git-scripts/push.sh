#!/usr/bin/env bash
# GitService.push: -C <projectDir>. Pushes the current branch to origin (sets the upstream).
. "$(dirname "$0")/_common.sh"
g push -u origin HEAD

#!/usr/bin/env bash
# GitService.tag: -C <projectDir> tag. Lists the tags, one per line.
. "$(dirname "$0")/_common.sh"
g tag --list

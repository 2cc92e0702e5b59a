#!/usr/bin/env bash
# GitService.log: -C <projectDir> -f <format>. "short" = one line per commit, "long" = full messages, anything else is given to --pretty.
. "$(dirname "$0")/_common.sh"
case "$FILE" in
  short) g log --oneline ;;
  long|"") g log --pretty=medium ;;
  *) g log "--pretty=$FILE" ;;
esac

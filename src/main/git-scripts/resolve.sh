#!/usr/bin/env bash
# GitService.resolve: -C <projectDir> -w <mine|theirs|manual> -f <file>. Resolves a conflict (manual: the file was already written by the API) and marks it resolved.
. "$(dirname "$0")/_common.sh"
[ -n "$FILE" ] || die "missing -f <file>"
case "$WITH" in
  mine) g checkout --ours -- "$FILE" ;;
  theirs) g checkout --theirs -- "$FILE" ;;
  manual) ;;
  *) die "unknown -w '$WITH' (mine, theirs or manual)" ;;
esac
g add -- "$FILE"

#!/usr/bin/env bash
# GitService.stage: -C <projectDir> -f <file[,file...]>. Stages the files (deletions included).
. "$(dirname "$0")/_common.sh"
mapfile -t files < <(files_of "$FILE")
[ ${#files[@]} -gt 0 ] || die "missing -f <file>"
g add -A -- "${files[@]}"

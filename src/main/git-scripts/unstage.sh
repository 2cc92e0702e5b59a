#!/usr/bin/env bash
# GitService.unstage: -C <projectDir> -f <file[,file...]>. Removes the files from the index, keeping the working copy.
. "$(dirname "$0")/_common.sh"
mapfile -t files < <(files_of "$FILE")
[ ${#files[@]} -gt 0 ] || die "missing -f <file>"
if g rev-parse -q --verify HEAD >/dev/null; then
  g reset -q HEAD -- "${files[@]}"
else
  g rm -q -r --cached -- "${files[@]}"
fi

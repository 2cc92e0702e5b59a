#!/usr/bin/env bash
# GitService.clone: -C <userDir> -u <name> -e <email> -p <url, PAT included> -f <projectId>. Clones into <userDir>/<projectId>.
. "$(dirname "$0")/_common.sh"
[ -n "$FILE" ] || die "missing -f <projectId>"
[ -n "$URL" ] || die "missing -p <repository url>"
git clone "$URL" "$DIR/$FILE"
set_identity "$DIR/$FILE"

#!/usr/bin/env bash
# GitService.init: -C <userDir> -u "<name>" -e "<email>" -f <projectId>. New project <userDir>/<projectId> with one empty commit, pushed to a local bare origin <userDir>/.git-origins/<projectId>.git (what clone-self-hosted restores from).
. "$(dirname "$0")/_common.sh"
[ -n "$FILE" ] || die "missing -f <projectId>"
PROJECT="$DIR/$FILE"
ORIGIN="$(self_hosted_origin)"
mkdir -p "$PROJECT"
[ -d "$ORIGIN" ] || git init -q --bare -b main "$ORIGIN"
git init -b main "$PROJECT"
set_identity "$PROJECT"
git -C "$PROJECT" remote get-url origin >/dev/null 2>&1 || git -C "$PROJECT" remote add origin "$ORIGIN"
if ! git -C "$PROJECT" rev-parse -q --verify HEAD >/dev/null; then
  git -C "$PROJECT" commit -q --allow-empty -m "Initial commit"
fi
git -C "$PROJECT" push -q -u origin HEAD

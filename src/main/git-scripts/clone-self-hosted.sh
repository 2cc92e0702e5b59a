#!/usr/bin/env bash
# GitService.cloneSelfHosted: -C <userDir> -u <name> -e <email> -f <projectId>. Restores <userDir>/<projectId> from its local origin (made by init.sh); a project without one starts anew as init.sh does.
. "$(dirname "$0")/_common.sh"
[ -n "$FILE" ] || die "missing -f <projectId>"
ORIGIN="$(self_hosted_origin)"
if [ -d "$ORIGIN" ] && [ ! -e "$DIR/$FILE/.git" ]; then
  git clone "$ORIGIN" "$DIR/$FILE"
  set_identity "$DIR/$FILE"
else
  exec "$(dirname "$0")/init.sh" "${ARGS[@]}"
fi

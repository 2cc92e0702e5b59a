# Sourced by every <command>.sh: parses the options GitService passes and defines helpers.
#   -C <dir>     folder to run in (user folder for init/clone, project folder otherwise)
#   -u <name>    -e <email>   committer identity (init may get them wrapped in double quotes)
#   -f <value>   project id (init/clone), file (stage/unstage/reset/rollback/show/resolve) or log format
#   -p [<url>]   clone: repository URL (PAT included); commit: flag "push after commit"
#   -m <msg>     -b <branch>   -r <revision>   -w <mine|theirs|manual>
# Positional arguments (tag.sh gets "tag") are ignored.
set -eu

ARGS=("$@")  # kept whole for scripts that hand over to another one

DIR=""; USER_NAME=""; USER_EMAIL=""; FILE=""; URL=""; PUSH=0; MESSAGE=""; BRANCH=""; REVISION=""; WITH=""

unquote() { local v="$1"; v="${v#\"}"; v="${v%\"}"; printf '%s' "$v"; }

while [ $# -gt 0 ]; do
  case "$1" in
    -C) DIR="$2"; shift 2 ;;
    -u) USER_NAME="$(unquote "$2")"; shift 2 ;;
    -e) USER_EMAIL="$(unquote "$2")"; shift 2 ;;
    -f) FILE="$2"; shift 2 ;;
    -p) if [ $# -gt 1 ] && [ "${2#-}" = "$2" ]; then URL="$2"; shift 2; else PUSH=1; shift; fi ;;
    -m) MESSAGE="$2"; shift 2 ;;
    -b) BRANCH="$2"; shift 2 ;;
    -r) REVISION="$2"; shift 2 ;;
    -w) WITH="$2"; shift 2 ;;
    *) shift ;;
  esac
done

die() { echo "$*" >&2; exit 1; }
[ -n "$DIR" ] || die "missing -C <dir>"

# git with UTF-8 file names left unquoted
g() { git -c core.quotepath=off -C "$DIR" "$@"; }

# Bare repository that serves as "origin" of a self-hosted project (no external remote).
self_hosted_origin() { printf '%s/.git-origins/%s.git' "$DIR" "$FILE"; }

set_identity() {
  local target="$1"
  [ -z "$USER_NAME" ] || git -C "$target" config user.name "$USER_NAME"
  [ -z "$USER_EMAIL" ] || git -C "$target" config user.email "$USER_EMAIL"
}

current_branch() { g symbolic-ref --short -q HEAD || g rev-parse --short HEAD; }

has_upstream() { g rev-parse --abbrev-ref --symbolic-full-name '@{u}' >/dev/null 2>&1; }

# Comma separated list of files (stage/unstage), one per line, blanks trimmed.
files_of() { printf '%s\n' "$1" | tr ',' '\n' | sed -e 's/^[[:space:]]*//' -e 's/[[:space:]]*$//' | grep -v '^$'; }

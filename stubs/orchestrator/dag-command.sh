#!/usr/bin/env bash
# Stand-in for the orchestrator command-line tools that OrchestrationService runs through the
# `airflow`, `snowflake` and `dagster` settings dag-deploy-command, dag-delete-command, dag-run-command,
# dag-dry-run-command and dag-backfill-command (templates with {{file}}, and {{startDate}} {{endDate}}
# for backfills). It deploys and deletes in the DAG folder and records every deploy, delete, run,
# dry run and backfill it was asked for, one tab-separated line each, in <state-dir>/runs.tsv:
#   time  action  file  start-date  end-date  run-id  target
# (target: AIRFLOW_BASE_URL or SNOWFLAKE_ACCOUNT/SNOWFLAKE_DB when the service passes them).
# Output: "INFO:" lines, then "-- SL_START" and the result (the snowflake settings keep only the result).
# Usage: dag-command.sh <state-dir> deploy|delete|run|dry-run|backfill <file> [start-date] [end-date]
set -uo pipefail
if [ $# -lt 3 ]; then
  echo "usage: $0 <state-dir> deploy|delete|run|dry-run|backfill <file> [start-date] [end-date]" >&2
  exit 2
fi
state=$1 action=$2 file=$3 start=${4:-} end=${5:-}
mkdir -p "$state"
dag=$(basename "$file"); dag=${dag%.py}
run_id="${action}__$(date -u +%Y-%m-%dT%H:%M:%S)__$$"
target=${AIRFLOW_BASE_URL:-${SNOWFLAKE_ACCOUNT:+$SNOWFLAKE_ACCOUNT/${SNOWFLAKE_DB:-}}}
[ -n "$target" ] || target=local

record() {
  printf '%s\t%s\t%s\t%s\t%s\t%s\t%s\n' "$(date -u +%Y-%m-%dT%H:%M:%SZ)" "$action" "$file" "$start" "$end" \
    "$run_id" "$target" >> "$state/runs.tsv"
}
result() {
  echo "INFO: $action of $file for $target"
  echo "-- SL_START"
  echo "$@"
}
fail() { echo "$@" >&2; exit 1; }

case "$action" in
  deploy)
    [ -e "$file" ] || fail "Nothing to deploy: $file not found"
    if [ -d "$file" ]; then
      files=$(cd "$file" && find . -type f -name '*.py' | sed 's|^\./||' | sort)
    else
      files=$(basename "$file")
    fi
    count=$(printf '%s' "$files" | grep -c . || true)
    record
    result "Deployed $count DAG file(s) from $file: $(echo $files)"
    ;;
  delete)
    [ -e "$file" ] || fail "Nothing to delete: $file not found"
    rm -rf -- "$file"
    record
    result "Deleted $file"
    ;;
  run|dry-run)
    [ -f "$file" ] || fail "Dag not found: $file"
    record
    if [ "$action" = run ]; then
      result "Run $run_id of DAG $dag queued"
    else
      result "Dry run of DAG $dag ($(wc -l < "$file") lines) passed"
    fi
    ;;
  backfill)
    [ -f "$file" ] || fail "Dag not found: $file"
    [ -n "$start" ] || fail "backfill needs a start date"
    [ -n "$end" ] && [ "$end" != None ] || end=$(date -u +%Y-%m-%d)
    record
    result "Backfill $run_id of DAG $dag from $start to $end queued"
    ;;
  *)
    fail "unknown action $action (deploy|delete|run|dry-run|backfill)"
    ;;
esac

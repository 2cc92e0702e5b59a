#!/usr/bin/env bash
# Starts the S3 stand-in (s3rver, see s3-standin.js): stubs/s3/start.sh [port=4568] [data directory]
# Installs s3rver with npm into stubs/s3/node_modules (gitignored) the first time.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/s3rver ] || npm install --no-audit --no-fund --silent >&2
exec node s3-standin.js "$@"

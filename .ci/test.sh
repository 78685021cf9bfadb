#!/usr/bin/env bash
# Builds the app and runs its tests. Dependencies and Maven plugins (surefire's JUnit provider too) are
# fetched first; the tests then run offline in a loopback-only network namespace, since the app
# broadcasts UDP on the LAN. Extra arguments go to the test run (e.g. -Dtest=LoginTest).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -Dtest=NoTestToFetchPlugins -Dsurefire.failIfNoSpecifiedTests=false test
unshare -n sh -c 'ip link set lo up && exec mvn -o -B test "$@"' sh "$@"

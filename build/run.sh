#!/usr/bin/env bash
# build/run.sh test: builds VisMobile and runs its tests.
# build/run.sh start: starts the app, HomeActivity under Robolectric, and prints its home screen.
# Either way the Debian packages the build needs are installed first when missing, and the
# facility server's stand-in (stubs/server) is started by the JVM that needs it, on port 443.
set -euo pipefail
cd "$(dirname "$0")/.."
missing=()
for package in aapt android-framework-res unzip; do
    dpkg -s "$package" >/dev/null 2>&1 || missing+=("$package")
done
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}"
fi
case "${1:-test}" in
    test) exec mvn -B test ;;
    start) exec mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false ;;
    *) echo "usage: build/run.sh test|start" >&2; exit 2 ;;
esac

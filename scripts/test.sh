#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric, after installing what a fresh machine lacks:
# Debian's aapt, framework resources and unzip, and the npm packages of package-lock.json.
# Arguments go on to Maven: -Dtest=MainActivityTest#launchStartsBridgePluginsAndKeepAliveService
# starts the app alone.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res unzip
fi
npm ci
mvn -B -ntp test "$@"

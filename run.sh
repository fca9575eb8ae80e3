#!/usr/bin/env bash
# One command from a clean checkout: Debian packages (aapt + Android 10 framework resources, a C
# compiler), then the Maven build and the Robolectric tests. Extra arguments go to Maven, e.g.
#   ./run.sh                      # mvn -B -ntp test (every test; Surefire prints its summary)
#   ./run.sh -Dtest=LaunchApp     # start the app: the screen as text + target/screenshots/launcher.png
set -euo pipefail
cd "$(dirname "$0")"

need=()
command -v aapt >/dev/null 2>&1 || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
command -v mvn >/dev/null 2>&1 || need+=(maven)
command -v gcc >/dev/null 2>&1 || need+=(gcc)
if [ ${#need[@]} -gt 0 ]; then
  echo "installing ${need[*]}"
  sudo_=""; [ "$(id -u)" -eq 0 ] || sudo_=sudo
  $sudo_ apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $sudo_ apt-get install -y -qq "${need[@]}" >/dev/null
fi

exec mvn -B -ntp test "$@"

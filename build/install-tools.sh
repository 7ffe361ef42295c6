#!/usr/bin/env bash
# Installs what the build needs beside Java and Maven: Debian's aapt and the framework resources it links against.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  SUDO=$(command -v sudo || true)
  $SUDO apt-get update -q && $SUDO apt-get install -y -q aapt android-framework-res
fi

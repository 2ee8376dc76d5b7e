#!/usr/bin/env bash
# Starts the app under Robolectric (its host here) and makes one bridge call, as the web layer does.
# usage: ./start.sh [Service action '[json args]'] ; env PICTURES=dir (the device's pictures), REFERRER=text
set -euo pipefail
cd "$(dirname "$0")"
props=(-Dapp.call="$*")
[ -n "${PICTURES:-}" ] && props+=(-Dhost.pictures="$(cd "$PICTURES" && pwd)")
[ -n "${REFERRER:-}" ] && props+=(-Dhost.referrer="$REFERRER" -Dhost.referrer.click="${REFERRER_CLICK:-0}" -Dhost.referrer.install="${REFERRER_INSTALL:-0}")
exec mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false "${props[@]}"

#!/usr/bin/env bash
# Starts and stops the PC/SC stack for the stand-in cards: Debian's pcscd with the vpcd virtual
# readers ("Virtual PCD 00 00" on TCP 35963, "Virtual PCD 00 01" on 35964), the stand-in SAM card on
# reader 0 and the stand-in eID card on reader 1. Run from the project's root after `mvn package`.
#   stubs/pcsc.sh start      pcscd and both stand-in cards (settings: SAM_USER_PIN, SAM_SO_PIN,
#                            EID_CAN, EID_PIN, EID_PUK, EID_DIR)
#   stubs/pcsc.sh stop       stops both
#   stubs/pcsc.sh run CMD…   pcscd alone (the tests plug in their own cards), CMD, then stop
set -u
state=${TMPDIR:-/tmp}/c10n-pcsc
mkdir -p "$state"
cp="target/test-classes:target/classes:target/lib/*"

start_pcscd() {
  pcscd -f >"$state/pcscd.log" 2>&1 &
  echo $! >"$state/pcscd.pid"
  for _ in $(seq 50); do
    [ -S /run/pcscd/pcscd.comm ] && ss -ltn | grep -q ':35963 ' && return 0
    sleep 0.1
  done
  echo "pcscd did not start, see $state/pcscd.log" >&2
  return 1
}

stop_pid() {
  [ -f "$state/$1.pid" ] || return 0
  kill "$(cat "$state/$1.pid")" 2>/dev/null
  while kill -0 "$(cat "$state/$1.pid")" 2>/dev/null; do sleep 0.1; done
  rm -f "$state/$1.pid"
}

case "${1:-}" in
  start)
    start_pcscd || exit 1
    java -Dsam.userPin="${SAM_USER_PIN:-123456}" -Dsam.soPin="${SAM_SO_PIN:-87654321}" \
      -cp "$cp" stubs.SamCard >"$state/sam-card.log" 2>&1 &
    echo $! >"$state/sam-card.pid"
    java -Deid.can="${EID_CAN:-500540}" -Deid.pin="${EID_PIN:-123456}" -Deid.puk="${EID_PUK:-9876543210}" \
      -Deid.dir="${EID_DIR:-target/eid-card}" -cp "$cp" stubs.EidCard >"$state/eid-card.log" 2>&1 &
    echo $! >"$state/eid-card.pid"
    # the eID card writes the terminal's credentials before it plugs in
    for _ in $(seq 100); do [ -f "${EID_DIR:-target/eid-card}/ds.cer" ] && break; sleep 0.1; done
    ;;
  stop)
    stop_pid eid-card
    stop_pid sam-card
    stop_pid pcscd
    ;;
  run)
    shift
    start_pcscd || exit 1
    "$@"
    rc=$?
    stop_pid pcscd
    exit $rc
    ;;
  *)
    echo "usage: $0 start|stop|run COMMAND…" >&2
    exit 2
    ;;
esac

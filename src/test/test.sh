#!/bin/bash
# Builds, installs the stand-ins under /rsupport and starts the launcher as a user does, once a job.
cd "$(dirname "$0")/../.." || exit 1
build=$(mvn -B -q package 2>&1) || { echo "$build"; exit 1; }
stubs/install || exit 1
passed=0; failed=0
run() { out=$(timeout 60 java -jar /rsupport/lib64/runShellAutoUp.jar "$@" 2>&1); }
has() { grep -q -- "$1" <<<"$out"; }
check() { if eval "$2"; then passed=$((passed+1)); else failed=$((failed+1)); printf 'FAIL: %s\n%s\n' "$1" "$out"; fi; }
rm -f /rsupport/logflag /rsupport/rerun

run
check "updater, then agent" 'has "updater stand-in" && has "agent stand-in" && has "Agent cmd using reflection"'
touch /rsupport/rerun; run
check "rerun flag: one more pass" '[ "$(grep -c "agent stand-in" <<<"$out")" = 2 ] && [ ! -e /rsupport/rerun ]'
printf '#!/bin/sh\nexit 3\n' >/rsupport/bin/updater; run; install -m 755 stubs/updater /rsupport/bin/
check "failed updater: no agent" '! has "agent stand-in"'
pad=$(mktemp -d); mkdir "$pad/common"
{ sed '$d' src/main/java/common/Common.java; for i in 1 2; do echo "static final String PAD$i = \"$(head -c 48000 /dev/urandom | base64 -w0)\";"; done; echo '}'; } >"$pad/common/Common.java"
javac -d "$pad" "$pad/common/Common.java" && (cd "$pad" && jar uf /rsupport/lib64/runShellAutoUp.jar common/Common.class); run
check "large compressed Common: read in full" 'has "Agent cmd using reflection" && has "agent stand-in"'
cp target/runShellAutoUp.jar /rsupport/lib64/; rm -rf "$pad"
run RSPLAYER
check "RSPLAYER: player only" 'has "player stand-in" && ! has "updater stand-in"'
dir=$(mktemp -d); echo "$dir/new/run.log" >/rsupport/logflag; run
check "log flag: lines in the file" 'grep -q "agent stand-in" "$dir/new/run.log" && ! has "agent stand-in"'
touch "$dir/file"; echo "$dir/file/new/run.log" >/rsupport/logflag; run
check "log flag below a file: console" 'has "failed to mkdir" && has "agent stand-in"'
rm -rf /rsupport/logflag "$dir"
echo "$passed passed, $failed failed"
[ "$failed" = 0 ]

#!/usr/bin/env bash
# End-to-end test of the bot jar against the Discord stand-in in stubs/; run from anywhere after mvn package.
cd "$(dirname "$0")/../.." || exit 1
jar=$(ls target/discordbot-*.jar | grep -v original)
work=$(mktemp -d)
passed=0 failed=0
check() {
    if "${@:2}"; then passed=$((passed + 1)); else failed=$((failed + 1)); echo "FAILED: $1"; fi
}
# Waits at most 20 s for the pattern in the file
seen() {
    for _ in $(seq 100); do grep -qE "$2" "$1" && return 0; sleep 0.2; done
    return 1
}
# Waits at most 20 s for the bot to end, then checks its exit code
ends() {
    for _ in $(seq 100); do kill -0 "$bot" 2>/dev/null || break; sleep 0.2; done
    ! kill -0 "$bot" 2>/dev/null && wait "$bot"
}
post() {
    echo "$1" > "$work/in"
}
mkfifo "$work/in"
sleep 600 > "$work/in" & feeder=$!
java stubs/DiscordStandIn.java < "$work/in" > "$work/standin" 2>&1 & standin=$!
trap 'kill $feeder $standin $bot 2>/dev/null; rm -rf "$work"' EXIT
seen "$work/standin" "stand-in ready"
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/truststore.p12 -Djavax.net.ssl.trustStorePassword=standin \
    -jar "$jar" -dk stubs/discordkey > "$work/bot" 2>&1 & bot=$!
check "login and invite url" seen "$work/bot" "following url: .*client_id=900000000000000003.*permissions=3669056"
post "dm help"
check "help" seen "$work/standin" '"name":"General","value":"- \*\*about\*\*: Get information about me\\n- \*\*help\*\* : Show this help"'
post "guest @bot bye"
post "channel @bot about"
check "about" seen "$work/standin" "Hi, i'm a modular bot for discord"
check "guest can't quit" test "$(grep -cE '"content":"(Bye|Sayonara)"' "$work/standin")" = 0
post "dm thanks"
check "thank" seen "$work/standin" "^PUT .*/reactions/(😊|❤|👍|😼)/@me"
post "channel about"
post "channel @bot bye"
check "quit" seen "$work/standin" '"content":"(Bye|Sayonara)"'
check "no answer without mention" test "$(grep -c "modular bot" "$work/standin")" = 1
check "bot ends after quit" ends
java -jar "$jar" -dk "$work/no-such-file" > /dev/null 2>&1
check "missing key file" test $? = 1
[ "$failed" = 0 ] || cat "$work/standin" "$work/bot"
echo "$passed passed, $failed failed"
[ "$failed" = 0 ]

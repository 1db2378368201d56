#!/usr/bin/env bash
# 쇼핑몰 서버 대역(stubs/ShopServer.java)을 띄운 채 인자로 받은 명령을 실행하고, 끝나면 서버를 내린다.
#   bash stubs/shop-server.sh mvn test
# 앱이 부르는 고정 주소는 .shop/hosts(jdk.net.hosts.file)로 127.0.0.1 을 가리키고, 인증서는 keytool 로 만든다.
set -u
cd "$(dirname "$0")/.."
S=.shop
NAMES="sampleshop.example app-site.example shop.example www.app-site.example"
mkdir -p $S
rm -f $S/requests.log $S/tokens.properties
echo "127.0.0.1 $NAMES" > $S/hosts
if [ ! -f $S/trust.jks ]; then
    SAN=$(for n in $NAMES; do printf 'dns:%s,' "$n"; done)
    keytool -genkeypair -keystore $S/server.jks -storetype PKCS12 -storepass changeit -keypass changeit -alias shop \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=sampleshop.example -ext "SAN=${SAN%,}" >/dev/null
    keytool -exportcert -keystore $S/server.jks -storepass changeit -alias shop -file $S/shop.cer >/dev/null
    keytool -importcert -noprompt -keystore $S/trust.jks -storetype PKCS12 -storepass changeit -alias shop -file $S/shop.cer >/dev/null
fi
java stubs/ShopServer.java $S &
pid=$!
for i in $(seq 100); do
    (echo > /dev/tcp/127.0.0.1/443) 2>/dev/null && break
    sleep 0.2
done
"$@"
rc=$?
kill $pid
exit $rc

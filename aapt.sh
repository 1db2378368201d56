#!/usr/bin/env bash
# AAR 의존성(target/aar)을 풀어 classes.jar 는 target/classes 로 넣고,
# Debian aapt 로 앱과 AAR 의 res 를 묶어 R.java 와 target/resources.ap_ 를 만든다.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
res=()
pkgs=(com.altavo.utils.Library.WVM)
for a in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'; fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    # androidx AAR 의 res 는 support 라이브러리와 속성이 겹치므로 빼고 패키지(R)만 둔다.
    case "$(basename "$a")" in
        androidx.*) ;;
        *) if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi ;;
    esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_

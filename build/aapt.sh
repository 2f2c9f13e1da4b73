#!/usr/bin/env bash
# 由 mvn 的 generate-sources 呼叫：解開 AAR，以 Debian 的 aapt 編譯資源，產生函式庫的 R 類別，
# 並為 stubs/ 的更新伺服器替身準備 hosts 檔與自簽憑證
set -euo pipefail
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/aar-x $t/r $t/classes
res=()
pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d $t/classes
    fi
    if [ -d "$d/res" ]; then
        # aapt 1 不認得 aapt2 的 <id name="x"/>
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
        # androidx.fragment 的 R 已在 src/main/java
        if [ "$p" != androidx.fragment ]; then
            pkgs+=("$p")
        fi
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# com.pelrenia.app 的 R 已在 src/main/java，其 id 由 res/values/public.xml 固定
rm $t/r/com/pelrenia/app/R.java
javac -d $t/classes $(find $t/r -name R.java)
echo "127.0.0.1 app.example" > $t/hosts
if [ ! -f $t/stub.p12 ]; then
    keytool -genkeypair -keystore $t/stub.p12 -storepass changeit -alias app.example -keyalg RSA \
        -dname CN=app.example -ext SAN=dns:app.example -validity 3650
fi

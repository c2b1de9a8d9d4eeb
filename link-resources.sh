#!/usr/bin/env bash
# Unpacks the AARs (classes into target/classes, res beside them) and links the app's,
# Capacitor's and the AARs' resources with aapt into target/res.apk and the R sources.
set -euo pipefail
aar=$1 capacitor=$2
gen=target/generated-sources/aapt
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
mkdir -p target/classes "$gen"
for file in "$aar"/*.aar; do
    dir=${file%.aar}
    rm -rf "$dir" && unzip -qo "$file" -d "$dir"
    unzip -qo "$dir/classes.jar" -d target/classes
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    if [ -d "$dir/res" ]; then
        # aapt 1 takes no <id> tag, and android:lStar is newer than its framework.
        sed -i -e 's/<id name=/<item type="id" name=/' \
            -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' \
            "$dir"/res/values/values.xml 2>/dev/null || true
        res+=(-S "$dir/res")
    fi
done
aapt package -f -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" --auto-add-overlay --extra-packages "$packages" -A src/main/assets -A "$capacitor/assets" \
    -F target/res.apk -m -J "$gen"
# The committed R.java is the app's R.
rm "$gen/com/brinelio/app/R.java"

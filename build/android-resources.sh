#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes onto the class path, their res/ for aapt), then runs
# Debian's aapt: R for the app and for each library that has resources, and the resource table that
# Robolectric loads (target/resources.ap_).
set -euo pipefail
aars=$1; out=$2
framework=/usr/share/android-framework-res/framework-res.apk
# Debian's aapt and the framework resources it links against.
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
unpacked=$out/aar-res
if [ ! -f "$unpacked/.done" ]; then
    rm -rf "$unpacked"; mkdir -p "$unpacked" "$out/classes"
    # Oldest first, so that a newer copy of a class overwrites an older one.
    for f in $(ls "$aars"/*.aar | sort -V); do
        d=$unpacked/$(basename "$f" .aar); mkdir -p "$d"
        unzip -qo "$f" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out/classes" >/dev/null; fi
    done
    # aapt (version 1) reads no <id/> tag (written here as the older <item type="id"/>) and its framework
    # (Android 10) has no android:lStar (dropped).
    find "$unpacked" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    touch "$unpacked/.done"
fi

res_args=(); packages=()
for d in "$unpacked"/*/; do
    [ -d "$d/res" ] || continue
    res_args+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$framework" \
    --custom-package app --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

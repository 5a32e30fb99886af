#!/usr/bin/env bash
# Does here what Android's Gradle plugin would do: puts each AAR's classes on the class path (target/classes), makes
# the AARs' resources readable by Debian's aapt (v1), links them with the app's res/ and assets/ into one resource
# table (target/nx.ap_) and R classes, and writes Robolectric's test_config.properties. It also makes the TLS
# files that point the app's host names at the stand-ins in stubs/service (see README).
set -euo pipefail
shopt -s nullglob
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FW=${NX_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

# 1. AARs (copied by maven-dependency-plugin) unpacked once each, classes.jar into target/classes.
mkdir -p "$T/aar" "$T/classes"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  [ -f "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then
    # aapt v1 can't read newer resource syntax: rewrite a copy as ../shared/BUILD-NOTES.md lists.
    mkdir -p "$d/res-aapt"
    (cd "$d/res" && for q in *; do
       v=$(sed -n 's/.*-v\([0-9][0-9]*\).*/\1/p' <<<"$q"); [ -n "$v" ] && [ "$v" -ge 31 ] && continue
       cp -r "$q" "$d/res-aapt/"; done)
    X=$(find "$d/res-aapt" -name '*.xml'); [ -n "$X" ] || { touch "$d/.done"; continue; }
    perl -0pi -e '
      s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<id name="([^"]*)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
      s{(<attr name="android:[^"]*")\s+format="[^"]*"}{$1}g;
      s{<attr format="[^"]*"\s+(name="android:[^"]*")}{<attr $1}g;
      s{<dimen name="([^"]*)">([^<]*%)</dimen>}{<item type="dimen" format="fraction" name="$1">$2</item>}g;
      s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar"/>}g;
      s{\s*<item name="android:lStar">[^<]*</item>}{}g;
    ' $X
    find "$d/res-aapt" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    # macros: drop the definitions and put their values where they are used
    perl -0ne 'while (/<macro name="([^"]*)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }' \
      $X > "$d/macros.tsv" || true
    if [ -s "$d/macros.tsv" ]; then
      perl -0pi -e 'BEGIN { local $/ = "\n"; open my $m, "<", "'"$d"'/macros.tsv"; while (<$m>) { chomp; my ($k,$v)=split /\t/; $M{$k}=$v } }
        s{\s*<macro name="[^"]*">[^<]*</macro>}{}g; s{\@macro/([A-Za-z0-9_.]+)}{$M{$1}}g;' $X
    fi
    if grep -rq 'name="android_lStar"' "$d/res-aapt"; then
      mkdir -p "$d/res-aapt/values"
      printf '<resources><attr name="android_lStar" format="float"/></resources>\n' > "$d/res-aapt/values/nx_lstar.xml"
    fi
  fi
  touch "$d/.done"
done

# 2. One resource table for app and libraries; R for the app and for every library package.
S=(-S "$B/src/main/res"); P=()
for d in "$T"/aar/*/; do
  [ -d "$d/res-aapt" ] || continue
  S+=(-S "$d/res-aapt")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
AP=$T/nx.ap_
if [ ! -f "$AP" ] || [ -n "$(find "$B/src/main/res" "$B/src/main/assets" "$B/src/main/AndroidManifest.xml" -newer "$AP" 2>/dev/null | head -1)" ]; then
  rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
  A=(); [ -d "$B/src/main/assets" ] && A=(-A "$B/src/main/assets")
  aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${S[@]}" "${A[@]}" -I "$FW" \
    -J "$T/generated-sources/r" -F "$AP.tmp" --extra-packages "$(IFS=:; echo "${P[*]}")"
  mv "$AP.tmp" "$AP"
fi

# 3. Robolectric reads the app's manifest, resources and assets from here.
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=help.nacodex.app\n' \
  "$B/src/main/AndroidManifest.xml" "$AP" > "$T/test-classes/com/android/tools/test_config.properties"

# 4. TLS for the stand-ins: one certificate for the app's three host names, trusted by the test JVM.
if [ ! -f "$T/nx-trust.p12" ]; then
  K=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
  rm -f "$T/nx-tls.p12" "$T/nx.cer"
  $K -genkeypair -keystore "$T/nx-tls.p12" -storetype PKCS12 -storepass changeit -alias nx -keyalg RSA -keysize 2048 \
    -validity 3650 -dname CN=service.example -ext SAN=dns:service.example,dns:updates.example,dns:api.mainnet-beta.solana.com >/dev/null 2>&1
  $K -exportcert -keystore "$T/nx-tls.p12" -storepass changeit -alias nx -file "$T/nx.cer" >/dev/null 2>&1
  $K -importcert -noprompt -keystore "$T/nx-trust.p12" -storetype PKCS12 -storepass changeit -alias nx -file "$T/nx.cer" >/dev/null 2>&1
fi
echo "127.0.0.1 service.example updates.example api.mainnet-beta.solana.com" > "$T/nx-hosts"

#!/bin/sh
# Build step (pom.xml, generate-sources): unpacks the androidx AARs' classes into target/classes,
# then makes R and target/res.apk from src/main/res and the AARs' res with Debian's aapt.
set -e
cd target
mkdir -p classes gen
S= P=
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  # aapt reads only the long form of aapt2's <id name="x"/>
  [ ! -f "$d/res/values/values.xml" ] || sed -i 's/<id name=/<item type="id" name=/' "$d/res/values/values.xml"
  S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk --extra-packages "${P#:}"
javac -nowarn -d classes $(find gen -name R.java)

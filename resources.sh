#!/bin/sh
# Run by the build: unpacks the AARs' classes into target/classes, links all resources into
# target/resources.ap_ for Robolectric and compiles the R classes.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
S= P=
for a in dependency/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  # aapt v1 rejects <id name=.../> and android:lStar
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; /android:lStar/d' {} +
  S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages "${P#:}" -F resources.ap_
rm gen/com/valnetra/vrstation/R.java
javac -nowarn -d classes $(find gen ../src/main/java -name R.java)

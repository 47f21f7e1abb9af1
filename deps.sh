#!/bin/bash
# Fetches the AARs of deps.lock, unpacks their classes into target/classes, builds res.apk and R with aapt.
set -e
mkdir -p target/aar target/gen && cd target
[ -d deps ] || for d in $(<../deps.lock); do mvn -B -q dependency:copy -Dartifact=$d -DoutputDirectory=deps; done
for f in deps/*.jar; do unzip -qo $f -d classes; done
for f in deps/*.aar; do
  n=aar/$(basename $f)
  unzip -qo $f -d $n
  unzip -qo $n/classes.jar -d classes
  [ -d $n/res ] && res+=" -S $n/res"
  sed -i 's/<id name=/<item type="id" name=/;/android:lStar/d' $n/res/values/values.xml 2>/dev/null || :
  pkgs+=:$(grep -o 'package="[^"]*' $n/AndroidManifest.xml | cut -c10-)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res --extra-packages ${pkgs:1} \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk
rm gen/org/zalbevik/app/R.java
javac -d classes $(find gen -name R.java)

#!/usr/bin/env bash
# Run by Maven before compiling: puts the AARs' classes on the class paths (Robolectric's own AARs
# on the test class path only) and makes R and the resource apk with Debian's aapt from the app's
# res and the AARs' res.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for f in $t/aars/main/*.aar $t/aars/test/*.aar; do
  n=$(basename "$f" .aar)
  [ -d $t/aar/$n ] && continue
  d=$t/aar/$n out=$t/classes
  [ "${f#$t/aars/test/}" != "$f" ] && out=$t/test-classes
  unzip -qo "$f" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out && rm -rf $out/META-INF
  done
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_

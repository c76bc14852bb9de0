#!/bin/bash
# Unpacks the support-library aars onto the class path and makes R and the resource package with aapt.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r $t/res
res=(-S src/main/res)
pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar/$(basename $a .aar)
  rm -rf $d; mkdir -p $d; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $t/classes
  [ -d $d/res ] && res+=(-S $d/res)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/res/resources.ap_

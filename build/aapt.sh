#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes (the
# androidx test AARs that Robolectric lists go to target/test-classes), their res/ goes with the
# app's through one aapt run, which makes R for every package and target/resources.ap_.
set -e
cd target
res=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case $aar in
    aar/monitor-*|aar/espresso-*) unzip -qo "$dir/classes.jar" -d test-classes ;;
    *) unzip -qo "$dir/classes.jar" -d classes
       [ -d "$dir/res" ] && res+=(-S "$dir/res") ;;
  esac
done
mkdir -p generated-sources/r tmp
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A ../src/main/assets -S ../src/main/res "${res[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.v4:android.support.compat:android.support.coreutils:android.support.coreui:android.support.fragment:android.support.mediacompat:android.support.graphics.drawable:android.support.graphics.drawable.animated:android.support.transition:com.orhanobut.dialogplus:com.soundcloud.android.crop \
  -J generated-sources/r -F resources.ap_

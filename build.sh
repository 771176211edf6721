#!/bin/sh
# Builds Opero and runs its tests in Robolectric; extra arguments go to Maven.
set -e
cd "$(dirname "$0")"
command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] ||
  { apt-get update -q && apt-get install -y -q aapt android-framework-res; }
[ -d node_modules/@capacitor/android ] || npm ci
CAP=node_modules/@capacitor/android/capacitor/src/main
B=build
if [ ! -f $B/deps.jar ]; then
  rm -rf $B && mkdir -p $B/classes $B/res
  # Maven cannot resolve the androidx version ranges, so each artifact is fetched alone.
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
    while IFS=: read g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done <<'LIST'
androidx.activity:activity:1.9.2:aar
androidx.annotation:annotation:1.8.1:jar
androidx.annotation:annotation-experimental:1.4.1:aar
androidx.annotation:annotation-jvm:1.8.1:jar
androidx.appcompat:appcompat:1.7.0:aar
androidx.appcompat:appcompat-resources:1.7.0:aar
androidx.arch.core:core-common:2.2.0:jar
androidx.arch.core:core-runtime:2.2.0:aar
androidx.collection:collection:1.4.2:jar
androidx.collection:collection-jvm:1.4.2:jar
androidx.concurrent:concurrent-futures:1.1.0:jar
androidx.coordinatorlayout:coordinatorlayout:1.2.0:aar
androidx.core:core:1.15.0:aar
androidx.core:core-ktx:1.13.0:aar
androidx.cursoradapter:cursoradapter:1.0.0:aar
androidx.customview:customview:1.0.0:aar
androidx.drawerlayout:drawerlayout:1.0.0:aar
androidx.emoji2:emoji2:1.3.0:aar
androidx.emoji2:emoji2-views-helper:1.2.0:aar
androidx.fragment:fragment:1.8.4:aar
androidx.interpolator:interpolator:1.0.0:aar
androidx.lifecycle:lifecycle-common:2.6.2:jar
androidx.lifecycle:lifecycle-livedata:2.0.0:aar
androidx.lifecycle:lifecycle-livedata-core:2.6.1:aar
androidx.lifecycle:lifecycle-process:2.4.1:aar
androidx.lifecycle:lifecycle-runtime:2.6.2:aar
androidx.lifecycle:lifecycle-viewmodel:2.6.1:aar
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1:aar
androidx.loader:loader:1.0.0:aar
androidx.profileinstaller:profileinstaller:1.3.1:aar
androidx.resourceinspection:resourceinspection-annotation:1.0.1:jar
androidx.savedstate:savedstate:1.2.1:aar
androidx.startup:startup-runtime:1.1.1:aar
androidx.tracing:tracing:1.2.0:aar
androidx.vectordrawable:vectordrawable:1.1.0:aar
androidx.vectordrawable:vectordrawable-animated:1.1.0:aar
androidx.versionedparcelable:versionedparcelable:1.1.1:aar
androidx.viewpager:viewpager:1.0.0:aar
androidx.webkit:webkit:1.12.1:aar
org.apache.cordova:framework:10.1.1:aar
org.jetbrains:annotations:13.0:jar
org.jetbrains.kotlin:kotlin-stdlib:1.8.22:jar
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.6.4:jar
org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.6.4:jar
androidx.test:monitor:1.8.0:aar
androidx.test.espresso:espresso-idling-resource:3.7.0:aar
LIST
    echo '</dependencies></project>'; } > $B/pom.xml
  mvn -q -f $B/pom.xml dependency:copy-dependencies -DoutputDirectory=lib
  for f in $B/lib/*; do
    case $f in
      *.aar) unzip -q "$f" -d $B/aar
        for j in $B/aar/classes.jar $B/aar/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $B/classes; done
        [ -d $B/aar/res ] && mv $B/aar/res $B/res/$(basename $f)
        sed -n 's/.*package="\([^"]*\)".*/\1/p' $B/aar/AndroidManifest.xml >> $B/packages
        rm -rf $B/aar ;;
      *) unzip -qo $f -d $B/classes ;;
    esac
  done
  # Debian's aapt predates two forms in the androidx resources.
  sed -i 's/<id name=/<item type="id" name=/; s/attr name="android:lStar"/attr name="lStar" format="float"/' $B/res/*/values/values.xml
  rm -f $B/classes/module-info.class $B/classes/META-INF/MANIFEST.MF
  jar cf $B/deps.jar -C $B/classes .
fi
rm -rf $B/gen $B/assets && mkdir -p $B/gen && cp -r src/main/assets $B/assets && cp $CAP/assets/* $B/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $CAP/res $(for r in $B/res/*; do printf ' -S %s' $r; done) -A $B/assets -J $B/gen -F $B/resources.apk \
  --custom-package com.getcapacitor.android --extra-packages $(sort -u $B/packages | paste -sd:)
mvn -q test "$@"

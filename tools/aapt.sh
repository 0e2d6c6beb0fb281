#!/bin/sh
# Makes R (com.evmetor.R and each used AAR's R) with Debian's aapt, unpacks the AARs' classes
# onto the class path, and tells Robolectric where the resources are. Run by Maven (antrun).
set -e
target=$1
cd "$(dirname "$0")/.."
classes=$target/classes
mkdir -p "$classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res="-S src/main/res"
packages=""
for f in "$target"/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -oq "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -oq "$d/classes.jar" -d "$classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -oq "$j" -d "$classes" -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    packages="$packages${packages:+:}$p"
  fi
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  $res -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages:evmetor.com.analytics" -F "$target/resources.ap_"
# BuildConfig of the app and of its analytics module (build settings the code reads).
gen=$target/generated-sources/r
mkdir -p "$gen/com/evmetor" "$gen/evmetor/com/analytics"
cat > "$gen/com/evmetor/BuildConfig.java" <<JAVA
package com.evmetor;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evmetor";
    public static final boolean syncOnLoadEnabled = true;
    public static final boolean analyticsEnabled = true;
    public static final boolean strictModeEnabled = false;
}
JAVA
cat > "$gen/evmetor/com/analytics/BuildConfig.java" <<JAVA
package evmetor.com.analytics;

public final class BuildConfig {
    public static final boolean analyticsEnabled = com.evmetor.BuildConfig.analyticsEnabled;
}
JAVA
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.evmetor
PROPS

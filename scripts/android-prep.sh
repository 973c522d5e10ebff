#!/bin/bash
# Build step for Maven: unpacks the AARs, copies src/main/java less the exclude list,
# runs Debian's aapt into R.java and the resource apk, and writes Robolectric's test config.
# usage: android-prep.sh <project basedir> <R package> "<excluded files, paths below src/main/java>" [build dir]
set -euo pipefail
base=$1; pkg=$2; excluded=${3:-}; t=${4:-$base/target}
aars=$t/aars; testaars=$t/test-aars
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/robolectric

# 0. unzip each AAR file into its own folder
for kind in main test; do
  dst=$aars; [ $kind = test ] && dst=$testaars
  rm -rf "$dst"; mkdir -p "$dst"
  for f in $t/aar-files/$kind/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar); mkdir -p "$dst/$n"; unzip -q -o "$f" -d "$dst/$n"
  done
done

# 1. AAR classes (classes.jar and libs/*.jar): main -> target/classes, test-only -> target/test-classes
for pair in "$aars:$t/classes" "$testaars:$t/test-classes"; do
  src=${pair%%:*}; dst=${pair#*:}
  for j in "$src"/*/classes.jar "$src"/*/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' -d "$dst" 2>/dev/null || [ $? = 11 ]   # keeps META-INF/*.kotlin_module
  done
done

# 2. the sources that compile: src/main/java less the exclude list
rm -rf $t/main-src; cp -r $base/src/main/java $t/main-src
for f in $excluded; do rm -f "$t/main-src/$f"; done

# 3. aapt: app res first, then every AAR with a non-empty res/
S=(); P=(journald.com.techproductstrategy.www)
for d in "$aars"/*/; do
  case $d in */support-*) continue;; esac   # the old support library: classes only, its res clash with androidx core's
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${P[@]}" | sort -u | paste -sd: -)
mkdir -p $base/src/main/assets
/usr/bin/aapt package -f -m --auto-add-overlay --custom-package "$pkg" \
  -M $base/src/main/AndroidManifest.xml -S $base/src/main/res "${S[@]}" \
  -A $base/src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/robolectric/resources.ap_ \
  --extra-packages "$EXTRA"

# 4. Robolectric's binary-resources config (read from com/android/tools/ on the test class path)
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/robolectric/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=$pkg
PROPS

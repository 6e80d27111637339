#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): puts the AndroidX AARs' classes on the class paths
# (the app's in target/classes, the tests' own in target/test-classes) and compiles the resources
# with Debian's aapt into target/resources.ap_, with R classes for every library package.
set -euo pipefail
t=target
rm -rf $t/aar $t/res-libs $t/generated-sources/aapt
mkdir -p $t/aar $t/res-libs $t/classes $t/test-classes $t/generated-sources/aapt
pkgs=() resargs=()
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
  name=$(basename "$aar" .aar) && dir=$t/aar/$name
  [ -d "$dir" ] && continue # the test folder holds the app's AARs too
  unzip -qo "$aar" -d "$dir"
  out=$t/classes && [[ $aar == */test/* ]] && out=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  [ -s "$dir/R.txt" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] && cp -r "$dir/res" $t/res-libs/$name && resargs+=(-S $t/res-libs/$name)
done
# Debian's framework-res is API 29: drop android:lStar (API 31); aapt1 wants ids as <item type="id">.
find $t/res-libs -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//' \
  -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --min-sdk-version 26 --target-sdk-version 34 \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/aapt -F $t/resources.ap_
rm -r $t/generated-sources/aapt/com/tellevel # the app's R is the hand-written src/main/java/com/tellevel/app/R.java
# androidx.core reads the lStar index under its android: name too.
sed -i 's/\( *\)public static \(final \)\?int ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar = \3;/' \
  $t/generated-sources/aapt/androidx/core/R.java

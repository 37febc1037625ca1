# Unpacks the AARs that Maven copied, puts their classes into target/classes, and links all resources with
# Debian's aapt2 into the R classes and the resource package that Robolectric reads.
set -e
cd "$(dirname "$0")"
t=${1:-target}
mkdir -p $t/aars $t/classes
for f in $t/aarfiles/*.aar; do
  n=$(basename $f .aar)
  if [ ! -d $t/aars/$n ]; then unzip -q -o $f -d $t/aars/$n; unzip -q -o $t/aars/$n/classes.jar -d $t/classes -x "META-INF/MANIFEST.MF" >/dev/null 2>&1; fi
done
rm -rf $t/generated-sources/r $t/robo; mkdir -p $t/flat $t/generated-sources/r $t/robo
R=""; pk=""
for d in $t/aars/*; do
  if [ -d $d/res ]; then
    [ -f $t/flat/$(basename $d).zip ] || aapt2 compile --dir $d/res -o $t/flat/$(basename $d).zip
    R="$R -R $t/flat/$(basename $d).zip"
  fi
  pk="$pk:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
rm -f $t/flat/app.zip; aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -o $t/robo/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  $R $t/flat/app.zip --auto-add-overlay --stable-ids src/main/stable-ids.txt --java $t/generated-sources/r --extra-packages ${pk#:}
mkdir -p $t/robo/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$(cd $t && pwd)/robo/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/robo/com/android/tools/test_config.properties

#!/usr/bin/env bash
# Runs Debian's aapt once over the app's resources and those of every unpacked AAR:
# it makes R (for the app and each AAR package) and the resource package that
# Robolectric reads; it also puts each AAR's classes where javac and surefire see them.
set -euo pipefail
cd "$(dirname "$0")/.."
target=${1:-target}
aars=$target/aar
res_args=()
packages=com.jalnedex.kangado
mkdir -p $target/classes $target/test-classes/com/android/tools $target/generated-sources/r $target/aar-res $target/assets
for file in $target/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  dir=$aars/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$file" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d $target/classes
  fi
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $target/classes
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    rm -rf "$target/aar-res/$name" && cp -r "$dir/res" "$target/aar-res/$name"
    # Debian's aapt wants <item type="id"> where some AARs write <id>.
    find "$target/aar-res/$name" -name '*.xml' -path '*values*' -exec \
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">([^<]*)</id>#<item type="id" name="\1">\2</item>#g' {} +
    res_args+=(-S "$target/aar-res/$name")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages:$package"
  fi
done
app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${app_res[@]}" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $target/generated-sources/r --extra-packages "$packages" \
  -F $target/kangado.apk
cat > $target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(cd $target && pwd)/kangado.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$(cd $target && pwd)/assets
android_custom_package=com.jalnedex.kangado.a
PROPS

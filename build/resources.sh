#!/usr/bin/env bash
# Resource step of the build: unpacks the AARs that Maven copied, runs aapt over the app's and the
# AARs' resources to make R (for the app's packages and each library's) and target/resources.ap_,
# and tells Robolectric where the manifest, assets and resources are.
set -euo pipefail
base=$1
target=$2
aar=$target/aar
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
packages=fr.beldelin.wear.watch.common:fr.beldelin.wear.watch.framework:fr.beldelin.wear.watch.frameworkmobile
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for f in "$aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    # The test scope's copy also holds the runtime AARs; those are taken once, from main.
    [ "$scope" = test ] && [ -e "$aar/main/$(basename "$f")" ] && continue
    dir=$aar/unpacked/$(basename "$f" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$f" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know the short <id name="x"/> form.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
  done
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=fr.beldelin.wear.watch.guardian
PROPS

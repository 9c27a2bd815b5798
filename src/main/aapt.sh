#!/bin/bash
# Unpacks each AAR that Maven copied into target/aar, puts its classes into target/classes, and links
# its res with the app's into the resource APK that Robolectric loads, writing R.java for the app and
# for each AAR's package.
set -e
cd "$(dirname "$0")/../.."
res=() packages=show.oriel
mkdir -p target/classes target/r
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
  (cd target/classes && jar xf "../../$dir/classes.jar")
  # aapt reads an id as <item type="id">, not as the newer <id> tag.
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); find "$dir/res" -name "*.xml" -exec sed -i 's/<id /<item type="id" /' {} +; fi
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -F target/res.apk -J target/r

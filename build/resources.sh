#!/usr/bin/env bash
# The app build's resource step for the example host app: Debian's aapt links the app's manifest
# and res/ with every AAR's res/ into the apk Robolectric loads, and the R classes of the app and of
# each AAR's package are compiled into the class folder given.
set -e
aars=$1 app=$2 out=$3 classes=$4
rm -rf "$out/res" "$out/r" && mkdir -p "$out/res" "$out/r" "$classes"
args=() packages=()
for dir in "$aars"/*/*/; do
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  name=$(basename "$dir") && cp -r "$dir/res" "$out/res/$name"
  # aapt 1 knows neither the <id name="…"/> shorthand nor the attribute android:lStar.
  find "$out/res/$name" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
  args+=(-S "$out/res/$name")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$app/AndroidManifest.xml" -S "$app/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out/r" -F "$out/example.apk"
javac -nowarn -d "$classes" $(find "$out/r" -name '*.java')

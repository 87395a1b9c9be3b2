#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (and target/aar-test), puts
# their classes on the class path and links their resources with the app's through Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() packages=()
for aar in aar/*.aar aar-test/*.aar; do
  dir=${aar%.aar}
  [[ $aar == aar-test/* && -e aar/${aar#aar-test/} ]] && continue
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  out=classes && [[ $aar == aar-test/* ]] && out=test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  [[ $aar == aar-test/* ]] && continue
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the <id name="…"/> shorthand.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  -J generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.apk
# The checked-in src/main/java/com/galtaro/player/R.java stays the app's R.
rm generated-sources/r/com/galtaro/player/R.java

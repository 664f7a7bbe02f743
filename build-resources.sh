#!/usr/bin/env bash
# Opens the library AARs that Maven copied to target/aar and builds the Android resources with aapt2:
# classes of each AAR go to target/classes, R classes to target/generated-sources/r, and the linked
# resource table (target/classes/resources.ap_) is what Robolectric loads.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/classes $T/res $T/generated-sources/r $T/classes/com/android/tools
links=() packages=() assets=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "../$name.aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd $T/classes && jar xf "../../$j" && rm -rf META-INF)
    done
  fi
  [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f $T/res/$name.zip ] || aapt2 compile --dir "$dir/res" -o $T/res/$name.zip
    links+=(-R $T/res/$name.zip)
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$pkg" = androidx.cardview ] || packages+=("$pkg")
  fi
done
rm -f $T/res/app.zip
aapt2 compile --dir src/main/res -o $T/res/app.zip
# The ids written in the given R classes keep their values.
for r in src/main/java/androidx/cardview/R.java src/main/java/com/rensavo/frameview/R.java; do
  awk '/static final class/ {type=$5} type != "styleable" && /^ *[A-Za-z_0-9]+ = [0-9]+;/ {
         gsub(/;/, "", $3); name=$1; if (type == "style") gsub(/_/, ".", name)
         printf "tap.gocollect:%s/%s = 0x%08x\n", type, name, $3 }' "$r"
done | sort -u > $T/stable-ids.txt
[ -d src/main/assets ] && assets+=(-A src/main/assets)
aapt2 link -o $T/classes/resources.ap_ -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${links[@]}" -R $T/res/app.zip "${assets[@]}" --java $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --stable-ids $T/stable-ids.txt
echo "android_resource_apk=$(pwd)/$T/classes/resources.ap_" > $T/classes/com/android/tools/test_config.properties

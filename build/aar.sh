#!/bin/bash
# Unpacks the AARs that Maven resolved (target/aars.txt, target/test-aars.txt) and makes R and the
# resource table with Debian's aapt. Run by Maven at generate-sources.
set -e
cd target
rm -rf aar test-aar-classes generated-sources/r && mkdir -p aar classes test-aar-classes generated-sources/r
res=(-S ../src/main/res) pkgs=()
unpack() { # aar file, folder for its classes
  local d=aar/$(basename "$1" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$1")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && jar xf "../$j"); done
  rm -rf "$2/META-INF"
}
for a in $(tr : ' ' < aars.txt); do
  unpack "$a" classes
  d=aar/$(basename "$a" .aar)
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  [ "$pkg" != androidx.cardview ] && pkgs+=("$pkg")
  if [ -d "$d/res" ]; then
    # What aapt 10 refuses in AARs built by newer tools.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
done
for a in $(tr : ' ' < test-aars.txt); do unpack "$a" test-aar-classes; done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_

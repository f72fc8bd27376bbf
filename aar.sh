#!/bin/sh
# Run by Maven in generate-sources: puts the classes of the support library's AARs on the class
# paths (test-scope ones on the test class path only) and makes R with Debian's aapt.
set -e
cd target
res="-S ../src/main/res" pkgs=""
for aar in dependency/*/*.aar; do
  d=aar/$(basename "$aar" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "../../$aar")
  case "$aar" in dependency/test/*) out=test-classes ;; *) out=classes ;; esac
  mkdir -p "$out" && (cd "$out" && jar xf "../$d/classes.jar")
  if [ "$out" = classes ] && [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F app.ap_

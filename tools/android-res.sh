#!/usr/bin/env bash
# The whole Android side of the build: jetifies the AARs that still name the support library, unpacks every
# AAR's classes onto the class path, links the resources with aapt2 and writes R for the app and each library.
set -euo pipefail
base=$1; target=$2
here=$(cd "$(dirname "$0")" && pwd)
aapt2=${AAPT2:-aapt2}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v "$aapt2" >/dev/null || [ ! -f "$framework" ] || ! command -v unzip >/dev/null; then
  echo "android-res.sh: needs aapt2, framework-res.apk and unzip: apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi
manifest=$base/src/main/AndroidManifest.xml
out=$target/android; gen=$target/generated-sources/r; stamp=$out/.stamp
if [ -f "$stamp" ] && [ -d "$target/classes/androidx" ] && [ -z "$(find "$base/src/main/res" "$manifest" \
     "$base/pom.xml" "$here" "$target/aar" -newer "$stamp" -print -quit)" ]; then
  exit 0
fi
# start over: no stale library classes may stay behind; the compilers run after this
rm -rf "$out" "$gen" "$target/classes" "$target/test-classes" "$target"/aar/*/*/
mkdir -p "$out/flat" "$gen" "$target/classes" "$target/test-classes"
# these AARs were built against the support library, which no registry serves: rewrite them to androidx
jetify=()
for aar in "$target"/aar/main/*.aar; do
  case ${aar##*/} in
    com.afollestad.material-dialogs.core-*|me.zhanghai.android.materialprogressbar.library-*|\
    com.daimajia.swipelayout.library-*|com.github.orangegangsters.swipy-*|com.alibaba.android.ultraviewpager-*)
      grep -q jetified "$aar.done" 2>/dev/null || jetify+=("$aar") ;;
  esac
done
if [ ${#jetify[@]} -gt 0 ]; then
  java -cp "$target/jetifier/*" "$here/Jetify.java" "${jetify[@]}"
  for aar in "${jetify[@]}"; do echo jetified > "$aar.done"; done
fi
explode() { # $1 = folder of .aar files, $2 = where their classes go, $3 = folder whose AARs to skip
  local aar d j
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ -n "${3:-}" ] && [ -e "$3/${aar##*/}" ] && continue
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
explode "$target/aar/main" "$target/classes"
explode "$target/aar/test" "$target/test-classes" "$target/aar/main"   # test scope = all; keep test-only ones
overlays=(); declare -A rtxt
for d in "$target"/aar/main/*/; do
  d=${d%/}; n=${d##*/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    "$aapt2" compile --dir "$d/res" -o "$out/flat/$n.zip"
    overlays+=(-R "$out/flat/$n.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    rtxt[$p]="${rtxt[$p]:-} $d/R.txt"
  fi
done
"$aapt2" compile --dir "$base/src/main/res" -o "$out/flat/app.zip"
extra=()
[ -d "$base/src/main/assets" ] && extra+=(-A "$base/src/main/assets")
"$aapt2" link -o "$out/resources.ap_" -I "$framework" --manifest "$manifest" --auto-add-overlay \
  "${overlays[@]}" -R "$out/flat/app.zip" "${extra[@]}" \
  --java "$gen" --output-text-symbols "$out/R.txt"
for p in "${!rtxt[@]}"; do
  [ "$p" = com.tellanix.uim ] && continue
  mkdir -p "$gen/${p//.//}"
  awk -v pkg="$p" -f "$here/lib-r.awk" "$out/R.txt" ${rtxt[$p]} > "$gen/${p//.//}/R.java"
done
touch "$stamp"

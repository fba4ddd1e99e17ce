#!/usr/bin/env bash
# Packs src/main/res, the manifest and the assets into target/resources.ap_ with Debian's aapt, for
# Robolectric. Every resource that exists is pinned at the id the committed R.java gives it.
set -eu
cd "$(dirname "$0")/../.."
main=src/main
out=target/res
rm -rf "$out" && mkdir -p target && cp -r "$main/res" "$out"
values="$out/values"
mkdir -p "$values"
exists() { # $1 type, $2 name
  case "$1" in
    drawable|layout|raw) ls "$main/res/$1"*/"$2".* >/dev/null 2>&1 ;;
    id) grep -rqs "@+id/$2\"" "$main/res/layout" "$main/res/values" ;;
    color) ls "$main/res/color/$2.xml" >/dev/null 2>&1 || grep -qs "<color name=\"$2\"" "$main/res/values/"*.xml ;;
    style) grep -qs "<style name=\"$2\"" "$main/res/values/"*.xml ;;
    array) grep -qsE "<(string-|integer-)?array name=\"$2\"" "$main/res/values/"*.xml ;;
    *) grep -qs "<$1 name=\"$2\"" "$main/res/values/"*.xml ;;
  esac
}
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  type=""
  while IFS= read -r line; do
    if [[ $line =~ static\ final\ class\ ([a-z]+) ]]; then type=${BASH_REMATCH[1]}
    elif [[ $line =~ static\ final\ int\ ([A-Za-z0-9_]+)=(0x[0-9a-f]+)\; ]] && [ "$type" != styleable ]; then
      name=${BASH_REMATCH[1]}; id=${BASH_REMATCH[2]}
      if exists "$type" "$name"; then
        echo "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
        [ "$type" = id ] && echo "  <item type=\"id\" name=\"$name\"/>"
      fi
    fi
  done < "$main/java/cy0j/ce/ceclient/R.java"
  echo '</resources>'
} > "$values/public.xml"
aapt package -f -M "$main/AndroidManifest.xml" -S "$out" -A "$main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_

#!/usr/bin/env bash
# Does what the Android build would: unpacks the AARs that Maven copied to target/aar, compiles the
# app's and the libraries' resources with Debian's aapt into target/resources.ap_ (with the assets),
# and compiles the libraries' R classes, which they load at run time.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
gen=$target/generated-sources/r
mkdir -p $target/classes $target/test-classes $gen
res_args=()
packages=()
for aar in $target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case $(basename "$dir") in
    monitor-*|espresso-*) classes=$target/test-classes ;;
    *) classes=$target/classes ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # This aapt refuses <id name=...> in values and knows no android:lStar (API 31).
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^androidx.core$' | paste -sd:)
rm -rf "${gen:?}"/*
# --custom-package keeps aapt from writing a second app R beside src/main/java's.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" -A src/main/assets \
  -F $target/resources.ap_ -J $gen \
  --custom-package androidx.core --extra-packages "$extra"
# With android:lStar gone, core's ColorStateListInflaterCompat still reads its index: give it
# core's own lStar.
sed -i 's/\( *\)public static final int ColorStateListItem_lStar=\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' \
  $gen/androidx/core/R.java
javac -nowarn -d $target/classes $(find $gen -name R.java)

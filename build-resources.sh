#!/usr/bin/env bash
# Run by pom.xml before compiling: Maven puts no AAR on a class path, so each AAR that
# copy-dependencies left in target/aars is unpacked, its classes.jar goes into target/classes
# (androidx.test's, which Robolectric brings, into target/test-classes) and its res/ to aapt, which
# writes R for the app and each library package and the resources apk that Robolectric loads.
set -e
framework_res=$1
out=target
rm -rf $out/aar $out/generated-sources/r
mkdir -p $out/classes $out/test-classes/com/android/tools $out/generated-sources/r
res=()
packages=()
for aar in $out/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../aars/$name.aar")
    case $name in
        androidx.test.*) classes=$out/test-classes ;;
        *) classes=$out/classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        (cd "$classes" && jar xf "$OLDPWD/$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework_res" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $out/generated-sources/r -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.renvozo.gridpuzzle
PROPERTIES

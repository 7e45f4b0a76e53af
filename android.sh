#!/bin/sh
# Run by Maven before compiling: unpacks the AndroidX libraries that maven-dependency-plugin copied
# to target/libs onto the class paths (test-only ones onto the test class path), makes the R
# classes with Debian's aapt, and tells Robolectric where the manifest and resources are.
set -e
t=$PWD/target
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/aar" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=
packages=com.renrevio.app
for scope in main test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for lib in "$t"/libs/$scope/*; do
        case $lib in
        *.jar) unzip -qo "$lib" -d "$out" ;;
        *.aar)
            dir=$t/aar/$(basename "$lib" .aar)
            unzip -qo "$lib" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
            done
            packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            if [ -d "$dir/res" ]; then
                # aapt v1 against the Android 10 framework knows no android:lStar and no <id name=".."/>.
                find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
                    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
                res="$res -S $dir/res"
            fi ;;
        esac
    done
done
rm -f "$t/classes/module-info.class" "$t/test-classes/module-info.class"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" -F "$t/resources.ap_" \
    --extra-packages "${packages#com.renrevio.app:}"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.renrevio.app\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"

#!/bin/bash
# Android's build step for Maven: unpacks the AARs that maven-dependency-plugin copied to
# target/aars onto the class path, links their resources and the app's with Debian's aapt2 into
# target/resources.ap_, compiles each package's R, and tells Robolectric where the result is.
set -e
cd "$(dirname "$0")/../.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/flat" "$T/gen"
mkdir -p "$T/aar" "$T/flat" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"

LIBS=() ASSETS=() PACKAGES=()
for aar in "$T"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$T/aar/$name
	unzip -qo "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
	done
	[ -d "$dir/assets" ] && ASSETS+=(-A "$dir/assets")
	PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	[ -d "$dir/res" ] || continue
	# aapt2 of Android 10 knows neither resources qualified for API 31 and newer nor <macro>.
	rm -rf "$dir"/res/*-v3[1-9]*
	[ -f "$dir/res/values/values.xml" ] && perl -0pi -e 's/\s*<attr name="android:lStar"\/>//g' "$dir/res/values/values.xml"
	perl -0 -e '
		my %m; my $v = do { local $/; open my $f, "<", $ARGV[0]; <$f> };
		$m{$1} = $2 while $v =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g;
		exit unless %m;
		for my $file (@ARGV) {
			my $s = do { local $/; open my $f, "<", $file; <$f> };
			$s =~ s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
			1 while $s =~ s/\@macro\/([\w.]+)/$m{$1}/g;
			open my $f, ">", $file; print $f $s;
		}' "$dir/res/values/values.xml" $(grep -rl "macro" "$dir/res")
	aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
	LIBS+=(-R "$T/flat/$name.zip")
done
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"

aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml -A src/main/assets "${ASSETS[@]}" \
	--java "$T/gen" --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" --auto-add-overlay \
	--non-final-ids "${LIBS[@]}" -R "$T/flat/app.zip" -o "$T/resources.ap_"
# core reads ColorStateListItem_android_lStar, an attribute that API 29's framework lacks.
find "$T/gen" -name R.java -exec perl -pi -e \
	's/^(\s*public static int ColorStateListItem_lStar=(\d+);)/$1 public static int ColorStateListItem_android_lStar=$2;/' {} +
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
	"$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"

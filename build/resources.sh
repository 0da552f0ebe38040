#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes into target/classes (the two
# test AARs into target/test-classes), their res into target/aar/NAME/res with the edits that
# Debian's aapt (v1) needs. aapt then compiles src/main/res with all of them into the app's R and
# target/aapt/resources.ap_, which Robolectric reads. Each library gets an R class whose fields
# point at the app's R, as the Android build would give it.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r $T/aapt
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/aapt

res_dirs=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    case $name in
        monitor-*|espresso-idling-resource-*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    [ -d "$dir/res" ] || continue
    # aapt v1 knows nothing of API 31 and later (android:lStar, @android:color/system_*)
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec perl -pi -e '
        s#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
        s#(<attr[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"#$1#g;
        s#<attr format="[^"]*" (name="android:[^"]*")#<attr $1#g;
        s#<dimen name="([^"]+)">([^<]*%)</dimen>#<item name="$1" type="dimen">$2</item>#g;
        s#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g;
    ' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
    # material's macros: each @macro/NAME gets its value, then the macros go
    if grep -rqs '<macro ' "$dir/res/values"; then
        perl -0777 -e '
            my %m; my @files = @ARGV;
            for my $f (@files) { open my $h, "<", $f; local $/; my $t = <$h>;
                while ($t =~ m#<macro name="([^"]+)">([^<]*)</macro>#g) { $m{$1} = $2 } }
            for my $f (@files) { open my $h, "<", $f; local $/; my $t = <$h>; close $h; my $o = $t;
                1 while $t =~ s#\@macro/([A-Za-z0-9_.]+)#$m{$1}#g;
                $t =~ s#\s*<macro name="[^"]+">[^<]*</macro>##g;
                if ($t ne $o) { open $h, ">", $f; print $h $t } }
        ' $(grep -rl '@macro/\|<macro ' "$dir/res")
    fi
    if [[ $name == material-* ]]; then res_dirs=(-S "$dir/res" "${res_dirs[@]}"); else res_dirs+=(-S "$dir/res"); fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${res_dirs[@]}" \
    -J $T/generated-sources/r -F $T/aapt/resources.ap_

# The library R classes, from each AAR's R.txt, keeping the symbols the app's R holds
APP_R=$T/generated-sources/r/net/mirarel/vismobile/R.java
for txt in $T/aar/*/R.txt; do
    [ -s "$txt" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$(dirname "$txt")/AndroidManifest.xml" | cut -d'"' -f2)
    out=$T/generated-sources/r/${pkg//.//}/R.java
    mkdir -p "$(dirname "$out")"
    awk -v pkg="$pkg" '
        FNR == NR {
            if ($0 ~ /public static final class /) { cls = $5 }
            else if (match($0, /public static final int(\[\])? [A-Za-z0-9_]+/)) {
                n = split(substr($0, RSTART, RLENGTH), w, " "); have[cls "." w[n]] = 1 }
            next }
        have[$2 "." $3] { fields[$2] = fields[$2] sprintf("        public static final %s %s = net.mirarel.vismobile.R.%s.%s;\n", $1, $3, $2, $3) }
        END {
            printf "package %s;\n\npublic final class R {\n", pkg
            for (c in fields) printf "    public static final class %s {\n%s    }\n", c, fields[c]
            print "}" }
    ' "$APP_R" "$txt" > "$out"
done

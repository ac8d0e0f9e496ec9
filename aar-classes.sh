# Unpacks the AARs' classes into target/classes and writes their R classes.
cd target
for aar; do
  rm -rf aar && unzip -qd aar "$aar"
  for jar in aar/classes.jar aar/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qod classes "$jar"
  done
  [ -s aar/R.txt ] || continue
  pkg=$(grep -o 'package="[^"]*' aar/AndroidManifest.xml | cut -c10-)
  mkdir -p "r/$pkg"
  awk -v pkg="$pkg" '
    $2 != type { print (type ? "}" : "package " pkg "; public interface R {") " interface " $2 " {"; type = $2 }
    { kind = $1; name = $3; $1 = $2 = $3 = ""
      print kind " " name " = " (type == "styleable" ? $0 : "(\"" name "\".hashCode() & 0xffffff) | 0x7f000000") ";" }
    END { print "}}" }' aar/R.txt > "r/$pkg/R.java"
done
javac -nowarn -d classes r/*/R.java

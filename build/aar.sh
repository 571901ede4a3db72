# Puts the classes of each AAR that maven-dependency-plugin copied to target/aar onto the class path (target/classes).
set -e
mkdir -p target/aar/x target/classes
for aar in target/aar/*.aar; do
  unzip -qo "$aar" classes.jar -d target/aar/x
  unzip -qo target/aar/x/classes.jar -d target/classes
done

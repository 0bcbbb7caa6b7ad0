#!/usr/bin/env bash
# Unpacks each AAR that Maven copied (one folder each) beside itself, and puts the classes of its
# classes.jar and libs/*.jar into the class folder given, for Maven puts no AAR on a class path.
set -e
aars=$1 classes=$2
mkdir -p "$classes"
for aar in "$aars"/*/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -x META-INF/MANIFEST.MF 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$classes"
  done
done

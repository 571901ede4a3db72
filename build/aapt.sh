# Android resources (Debian's aapt, framework-res.apk of API 29):
# - the R classes com.fenvolin.jalbelor.R and com.fenvolin.jalbelor.library.base.R from src/main/res into
#   target/generated-sources/r (a source root of the build); the hand-written R classes are not made here;
# - target/resources.ap_, the resource apk Robolectric reads (src/test/resources/com/android/tools/
#   test_config.properties), built with the test manifest, which adds the host's activities that tests open.
set -e
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/generated-sources/r
aapt package -f -m -J target/generated-sources/r \
  --custom-package com.fenvolin.jalbelor --extra-packages com.fenvolin.jalbelor.library.base \
  -M src/main/AndroidManifest.xml -S src/main/res -I "$fw"
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -M src/test/AndroidManifest.xml -S src/main/res $assets -I "$fw" -F target/resources.ap_

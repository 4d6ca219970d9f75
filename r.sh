set -e
cd target/dependency
for a in *.aar; do unzip -qo $a -d ${a%.aar}; unzip -qo ${a%.aar}/classes.jar -d ../classes; done
sed -i 's/<id /<item type="id" /' */res/values/*.xml
aapt p -fm --auto-add-overlay -M ../../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk `printf ' -S %s' */res` --extra-packages `grep -ho 'package="[^"]*' */AndroidManifest.xml|cut -c10-|paste -sd:` -J . -F ../res.apk
javac -d ../test-classes `find -name R.java`

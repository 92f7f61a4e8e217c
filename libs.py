# Fetches the Android libraries Maven cannot resolve (the highest version seen of each, as Gradle does), unzips
# their classes into target/classes and links their resources for Robolectric.
import os, re, subprocess as sp, sys, urllib.request, xml.etree.ElementTree as ET, zipfile
from glob import glob
ROOTS = ['androidx.compose.foundation:foundation-android:1.11.4', 'androidx.navigation:navigation-compose:2.8.6',
         'androidx.activity:activity-compose:1.12.4', 'dev.chrisbanes.haze:haze-android:1.7.2',
         'androidx.compose.ui:ui-test-junit4-android:1.11.4', 'androidx.lifecycle:lifecycle-viewmodel-compose-android:2.9.4']
M2, T, HERE = os.path.expanduser('~/.m2/repository/'), 'target/', os.getcwd()
CONFIG = T + 'classes/com/android/tools/test_config.properties'
if os.path.exists(CONFIG): sys.exit()

def get(ga, v, ext):
    g, a = ga.split(':')
    path = M2 + f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"
    if not os.path.exists(path):
        os.makedirs(os.path.dirname(path), exist_ok=True)
        try: urllib.request.urlretrieve('https://repo.maven.apache.org/maven2/' + path[len(M2):], path)
        except OSError: return None
    return path

pins, todo = {}, [r.rsplit(':', 1) for r in ROOTS]
key = lambda v: [int(x) for x in re.findall(r'\d+', v)]  # the graph holds no pre-releases
while todo:
    ga, v = todo.pop()
    if ga in pins and key(pins[ga]) >= key(v) or not (f := get(ga, v, 'pom')): continue
    pins[ga] = v
    for d in ET.fromstring(re.sub(r'\sxmlns="[^"]*"', '', open(f).read(), count=1)).findall('dependencies/dependency'):
        g, dv = d.findtext('groupId'), (d.findtext('version') or '$').replace('${project.version}', v)
        if d.findtext('scope') not in ('test', 'provided') and d.findtext('optional') != 'true' and '$' not in dv and \
                g != 'org.jetbrains.kotlin' and not g.startswith(('org.jetbrains.compose', 'org.jetbrains.skiko')):
            todo.append((g + ':' + d.findtext('artifactId'), dv.strip('[]').split(',')[0]))

packages, flats = [], []
for ga, v in sorted(pins.items()):
    if not (f := get(ga, v, 'aar') or get(ga, v, 'jar')): continue
    z, out = zipfile.ZipFile(f), T + 'aar/' + ga
    if f.endswith('.jar'):
        if any(n.endswith('.class') for n in z.namelist()): z.extractall(T + 'classes')
        continue
    z.extractall(out)
    for j in glob(out + '/classes.jar') + glob(out + '/libs/*.jar'): zipfile.ZipFile(j).extractall(T + 'classes')
    packages.append(re.search(r'package="([^"]+)"', open(out + '/AndroidManifest.xml').read())[1])
    for x in glob(out + '/res/values*/*.xml'):  # androidx.core's android:lStar is newer than framework-res
        text = re.sub(r'.*android:lStar.*\n', '', open(x).read())
        open(x, 'w').write(text)
    if os.path.isdir(out + '/res'):
        sp.run(['aapt2', 'compile', '--dir', out + '/res', '-o', out + '.zip'], check=True)
        flats.append(out + '.zip')
sp.run(['aapt2', 'link', '-I', '/usr/share/android-framework-res/framework-res.apk', '--auto-add-overlay', '--extra-packages',
        ':'.join(packages), '--manifest', 'src/main/AndroidManifest.xml', '-o', T + 'res.ap_', '--java', T + 'r'] + flats, check=True)
sp.run(['javac', '-nowarn', '-d', T + 'classes'] + glob(T + 'r/**/*.java', recursive=True), check=True)
os.makedirs(os.path.dirname(CONFIG), exist_ok=True)
open(CONFIG, 'w').write(f'android_merged_manifest={HERE}/src/main/AndroidManifest.xml\nandroid_resource_apk={HERE}/{T}res.ap_\n')

#!/usr/bin/env python3
"""Build step (Maven generate-sources): what the Android Gradle plugin would do, for plain Maven.

- unpacks every AAR that Maven resolved (target/aars-main.txt, target/aars-test.txt): its classes
  go straight into target/classes (test-only AARs into target/test-classes);
- links the app's resources with the AARs' resources through Debian's aapt into target/app.apk,
  writing the app's R.java and an R class for each library package from its R.txt;
- writes Robolectric's test_config.properties, which points it at that apk and the manifest.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
PACKAGE = 'com.galbevel.studio.olotto'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def aar_list(name):
    path = os.path.join(TARGET, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p.endswith('.aar')]


def unpack(aar, classes_dir):
    out = os.path.join(TARGET, 'aar', os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    jars = [os.path.join(out, 'classes.jar')]
    libs = os.path.join(out, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if n.endswith('.class')])
    return out


def fixed_res(out):
    """A copy of the AAR's res/ that aapt1 accepts."""
    res = os.path.join(out, 'res')
    fixed = os.path.join(out, 'res-aapt1')
    if not os.path.isdir(res) or os.path.isdir(fixed):
        return fixed if os.path.isdir(fixed) else None
    shutil.copytree(res, fixed)
    for root, _, files in os.walk(fixed):
        values = os.path.basename(root).startswith('values')
        for f in files:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(root, f)
            text = open(p, encoding='utf-8').read()
            if values:
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
                text = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r'<attr \1', text)
            else:
                text = re.sub(r'"@id/', '"@+id/', text)
            open(p, 'w', encoding='utf-8').write(text)
    return fixed


def read_symbols(path):
    symbols = {}
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, names, symbols, gen):
    by_type = {}
    for (kind, name) in names:
        if (kind, name) in symbols:
            by_type.setdefault(kind, []).append((name,) + symbols[(kind, name)])
    lines = ['package %s;' % package, '', 'public final class R {']
    for kind in sorted(by_type):
        lines.append('    public static final class %s {' % kind)
        for name, jtype, value in sorted(by_type[kind]):
            if jtype == 'int[]':
                value = 'new int[] ' + value
            lines.append('        public static %s %s = %s;' % (jtype, name, value))
        lines.append('    }')
    lines.append('}')
    path = os.path.join(gen, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w').write('\n'.join(lines) + '\n')


def main():
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    main_aars = aar_list('aars-main.txt')
    libraries = []
    for aar in main_aars:
        out = unpack(aar, classes)
        libraries.append((out, fixed_res(out)))
    for aar in aar_list('aars-test.txt'):
        if aar not in main_aars:
            unpack(aar, test_classes)

    gen = os.path.join(TARGET, 'generated-sources', 'r')
    symbols_dir = os.path.join(TARGET, 'aapt')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(symbols_dir, exist_ok=True)
    apk = os.path.join(TARGET, 'app.apk')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', os.path.join(BASE, 'src/main/AndroidManifest.xml'),
               '-S', os.path.join(BASE, 'src/main/res')]
    for _, res in libraries:
        if res:
            command += ['-S', res]
    assets = os.path.join(BASE, 'src/main/assets')
    if os.path.isdir(assets):
        command += ['-A', assets]
    command += ['-I', FRAMEWORK, '-J', gen, '--output-text-symbols', symbols_dir, '-F', apk]
    subprocess.run(command, check=True)

    symbols = read_symbols(os.path.join(symbols_dir, 'R.txt'))
    for out, _ in libraries:
        rtxt = os.path.join(out, 'R.txt')
        manifest = os.path.join(out, 'AndroidManifest.xml')
        if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
        if package != PACKAGE:
            write_r(package, read_symbols(rtxt).keys(), symbols, gen)

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(BASE, 'src/main/AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_custom_package=%s\n' % PACKAGE)


if __name__ == '__main__':
    sys.exit(main())

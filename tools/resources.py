#!/usr/bin/env python3
"""Packages the app's resources with Debian's aapt, as the Maven build's initialize step.

Unpacks each AAR that maven-dependency-plugin copied to target/aar, prepares copies of their
res/ that aapt v1 can read, links them with src/main/res and the manifest against Debian's
framework-res.apk into target/resources.ap_, compiles the generated R classes into
target/classes and writes Robolectric's test_config.properties. Maven puts no AAR on a class
path, so each AAR's classes.jar is unpacked into target/classes as well.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'target'))
AAR = os.path.join(TARGET, 'aar')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
RES = os.path.join(ROOT, 'src/main/res')
ASSETS = os.path.join(ROOT, 'src/main/assets')
PACKAGE = 'vellero.selfattendance'


def unpack(path):
    out = path[:-4]
    if not os.path.exists(out) or os.path.getmtime(out) < os.path.getmtime(path):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(path) as z:
            z.extractall(out)
    return out


def library_package(folder):
    with open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8') as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def fix_styleables(text):
    def fix(block):
        seen = set()

        def attr(m):
            name = m.group(1)
            if not name.startswith('android:'):
                return m.group(0)
            if name in seen:
                return ''
            seen.add(name)
            return '<attr name="%s"/>' % name
        return re.sub(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(?:/>|>\s*</attr>)', attr, block.group(0))
    return re.sub(r'<declare-styleable.*?</declare-styleable>', fix, text, flags=re.S)


def prepare(folder):
    """A copy of an AAR's res/ without what aapt v1 refuses."""
    src = os.path.join(folder, 'res')
    out = os.path.join(folder, 'res-aapt')
    if os.path.exists(out):
        return out
    os.makedirs(out)
    for sub in sorted(os.listdir(src)):
        m = re.search(r'-v(\d+)', sub)
        if m and int(m.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(out, sub))
        for name in os.listdir(os.path.join(src, sub)):
            source = os.path.join(src, sub, name)
            target = os.path.join(out, sub, name)
            if not name.endswith('.xml'):
                shutil.copy(source, target)
                continue
            with open(source, encoding='utf-8') as f:
                text = f.read()
            if sub.startswith('values'):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
                text = fix_styleables(text)
            elif sub.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            with open(target, 'w', encoding='utf-8') as f:
                f.write(text)
    return out


def main():
    libraries = [unpack(os.path.join(AAR, n)) for n in sorted(os.listdir(AAR)) if n.endswith('.aar')]
    with_res = [l for l in libraries if os.path.isdir(os.path.join(l, 'res'))]
    packages = sorted({library_package(l) for l in libraries
                       if os.path.exists(os.path.join(l, 'R.txt')) and os.path.getsize(os.path.join(l, 'R.txt'))})
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', MANIFEST, '-I', FRAMEWORK, '-F', apk, '-J', gen, '-S', RES]
    for l in with_res:
        cmd += ['-S', prepare(l)]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    subprocess.run(cmd, check=True)
    sources = []
    for folder, _, files in os.walk(gen):
        for name in files:
            path = os.path.join(folder, name)
            with open(path, encoding='utf-8') as f:
                text = f.read()
            # androidx.core reads the pre-API-31 name of this index.
            text = re.sub(r'(\s*public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)',
                          r'\1\n    public static final int ColorStateListItem_android_lStar=\2;', text)
            with open(path, 'w', encoding='utf-8') as f:
                f.write(text)
            sources.append(path)
    classes = os.path.join(TARGET, 'classes')
    # javac inlines R's constants: when the ids change, the app's and the tests' classes go, so
    # that the compiler builds them again.
    digest = hashlib.sha256(b''.join(open(p, 'rb').read() for p in sorted(sources))).hexdigest()
    stamp = os.path.join(TARGET, 'r.sha256')
    if not os.path.exists(stamp) or open(stamp).read() != digest:
        for folder in ('classes', 'test-classes'):
            shutil.rmtree(os.path.join(TARGET, folder, 'vellero'), ignore_errors=True)
        with open(stamp, 'w') as f:
            f.write(digest)
    os.makedirs(classes, exist_ok=True)
    for l in libraries:
        jar = os.path.join(l, 'classes.jar')
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
    subprocess.run(['javac', '-nowarn', '--release', '17', '-d', classes] + sources, check=True)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (MANIFEST, apk, PACKAGE))


if __name__ == '__main__':
    main()

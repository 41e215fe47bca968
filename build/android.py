#!/usr/bin/env python3
"""Android build step that Gradle would do, run by Maven in generate-sources.

Puts the AARs' classes onto the class path (target/classes), compiles the app's and the libraries'
resources with Debian's aapt against framework-res.apk, writes each library's R class from the merged
symbols, blob-util's BuildConfig, async-storage's sources and BuildConfig, and Robolectric's
test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
OUT = os.path.join(T, "android")
GEN = os.path.join(T, "generated-sources", "android")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
NODE = os.path.join(ROOT, "node_modules")
MAX_API = 29  # framework-res.apk's level: newer qualified folders are left out


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def unpack_classes(aars):
    classes = os.path.join(T, "classes")
    os.makedirs(classes, exist_ok=True)
    jars = [os.path.join(NODE, "react-native-wechat-lib", "android", "libs", "libammsdk.jar")]
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    jar = os.path.join(OUT, "jars", os.path.basename(aar) + "-" + name.replace("/", "_"))
                    os.makedirs(os.path.dirname(jar), exist_ok=True)
                    with open(jar, "wb") as f:
                        f.write(z.read(name))
                    jars.append(jar)
    for jar in jars:
        with zipfile.ZipFile(jar) as z:
            z.extractall(classes, [n for n in z.namelist()
                                  if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])


def fix_values(text, macros):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    return text


def prepare_library(name, res, dest, macros):
    """Copies one library's res folder into dest with the changes that aapt v1 needs."""
    for folder in sorted(os.listdir(res)):
        m = re.search(r"-v(\d+)$", folder)
        if m and int(m.group(1)) > MAX_API:
            continue
        for path in glob.glob(os.path.join(res, folder, "*")):
            target = os.path.join(dest, folder, os.path.basename(path))
            os.makedirs(os.path.dirname(target), exist_ok=True)
            if not path.endswith(".xml"):
                shutil.copy(path, target)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            if folder.startswith("values"):
                text = fix_values(text, macros)
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            write(target, text)


def read_symbols(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { ... }'."""
    symbols = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.split(" ", 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, symbols, merged):
    types = {}
    for (kind, name), (java, value) in symbols.items():
        java, value = merged.get((kind, name.replace(".", "_")), (java, value))
        types.setdefault(kind, []).append("        public static %s %s = %s;" % (java, name, value))
    body = "".join("    public static final class %s {\n%s\n    }\n" % (k, "\n".join(sorted(v)))
                   for k, v in sorted(types.items()))
    write(os.path.join(GEN, *package.split("."), "R.java"),
          "package %s;\n\npublic final class R {\n%s}\n" % (package, body))


def main():
    aars = sorted(glob.glob(os.path.join(T, "aars", "*.aar")))
    inputs = aars + [MANIFEST, __file__] + glob.glob(os.path.join(ROOT, "src", "main", "res", "*", "*"))
    stamp = os.path.join(OUT, "stamp")
    if os.path.exists(stamp) and os.path.getmtime(stamp) > max(os.path.getmtime(p) for p in inputs):
        return
    shutil.rmtree(OUT, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    unpack_classes(aars)

    libs = []  # (package, res folder, R.txt)
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        unpacked = os.path.join(OUT, "aar", name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(unpacked, [n for n in z.namelist()
                                    if n.startswith("res/") or n in ("AndroidManifest.xml", "R.txt")])
        with open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        libs.append((package, os.path.join(unpacked, "res"), os.path.join(unpacked, "R.txt")))
    blob = os.path.join(NODE, "react-native-blob-util", "android", "src", "main", "res")
    libs.append(("com.ReactNativeBlobUtil", blob, None))

    macros = {}
    for _, res, _ in libs:
        for path in glob.glob(os.path.join(res, "values*", "*.xml")):
            with open(path, encoding="utf-8") as f:
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    res_dirs = [os.path.join(ROOT, "src", "main", "res")]
    for i, (package, res, _) in enumerate(libs):
        if os.path.isdir(res):
            dest = os.path.join(OUT, "res", "%02d" % i)
            prepare_library(package, res, dest, macros)
            if os.path.isdir(dest):
                res_dirs.append(dest)

    # ids that the libraries use (@id/x), declared ahead, since aapt v1 does not look forward
    used = set()
    for d in res_dirs:
        for path in glob.glob(os.path.join(d, "*", "*.xml")):
            with open(path, encoding="utf-8") as f:
                text = f.read()
            used.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', text))
    ids = os.path.join(OUT, "res", "ids")
    write(os.path.join(ids, "values", "ids.xml"), "<resources>\n%s</resources>\n" % "".join(
        '  <item type="id" name="%s"/>\n' % i for i in sorted(used)))
    res_dirs.append(ids)

    os.makedirs(os.path.join(OUT, "r"), exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
               "-I", FRAMEWORK, "-J", os.path.join(OUT, "r"), "--output-text-symbols", OUT,
               "-F", os.path.join(OUT, "resources.ap_")]
    for d in res_dirs:
        command += ["-S", d]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    subprocess.run(command, check=True)

    merged = read_symbols(os.path.join(OUT, "R.txt"))
    by_package = {}
    for package, _, r_txt in libs:
        if r_txt and os.path.exists(r_txt) and package != "com.normetix":
            by_package.setdefault(package, {}).update(read_symbols(r_txt))
    for package, symbols in by_package.items():
        write_r(package, symbols, merged)
    write(os.path.join(GEN, "com", "ReactNativeBlobUtil", "BuildConfig.java"),
          "package com.ReactNativeBlobUtil;\n\npublic final class BuildConfig {\n"
          "    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;\n}\n")
    # async-storage as its Gradle build makes it by default: src/main/java without the Room storage (next/)
    storage = os.path.join(NODE, "@react-native-async-storage", "async-storage", "android", "src", "main", "java")
    shutil.copytree(storage, GEN, ignore=shutil.ignore_patterns("next"), dirs_exist_ok=True)
    write(os.path.join(GEN, "com", "reactnativecommunity", "asyncstorage", "BuildConfig.java"),
          "package com.reactnativecommunity.asyncstorage;\n\npublic final class BuildConfig {\n"
          "    public static final Long AsyncStorage_db_size = 6L;\n"
          "    public static final boolean AsyncStorage_useDedicatedExecutor = false;\n"
          "    public static final boolean AsyncStorage_useNextStorage = false;\n"
          "    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;\n}\n")
    write(os.path.join(T, "test-classes", "com", "android", "tools", "test_config.properties"),
          "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.normetix\n"
          % (MANIFEST, os.path.join(OUT, "resources.ap_")))
    write(stamp, "")


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Android steps that Maven has no plugin for here (called by pom.xml in generate-sources).

1. Unpacks each AAR that maven-dependency-plugin copied to target/aar-files: its classes.jar and
   libs/*.jar into target/classes (test AARs into target/test-classes), its res/ into
   target/aar-res, filtered for Debian's aapt (it reads API 29 at most).
2. Packs src/main/res with the libraries' res into target/resources.ap_ and writes one full R
   (package com.norratec.xtreamtv.aapt), plus a small R per library package that extends it.
"""
import glob
import io
import os
import re
import shutil
import subprocess
import zipfile

T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
BASE_R = "com.norratec.xtreamtv.aapt"
OWN_R = {"com.norratec.xtreamtv", "coil.base"}  # shipped as sources, they keep their ids


def filter_xml(text, macros):
    lines = [l for l in text.split("\n") if "android:lStar" not in l and "<macro " not in l]
    text = "\n".join(lines)
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = text.replace('="@id/', '="@+id/')
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
    return re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)


def unpack(aar, classes_dir, res_dir):
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for n in names:
            if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(n))) as jar:
                    jar.extractall(classes_dir)
        package = None
        if "AndroidManifest.xml" in names:
            m = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode("utf-8"))
            package = m and m.group(1)
        if res_dir is None:
            return package
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        res = [n for n in res if not re.search(r"-v3\d(-|$)", n.split("/")[1])]
        if not res:
            return package
        macros = {}
        for n in res:
            if n.endswith(".xml"):
                for k, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(n).decode("utf-8")):
                    macros[k] = v
        for n in res:
            dest = os.path.join(res_dir, n)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            data = z.read(n)
            if n.endswith(".xml"):
                data = filter_xml(data.decode("utf-8"), macros).encode("utf-8")
            with open(dest, "wb") as f:
                f.write(data)
        return package


def unpack_all():
    marker = os.path.join(T, "aar-res", "packages.txt")
    if os.path.exists(marker):
        return [l for l in open(marker).read().split() if l]
    packages, res_dirs = [], []
    for aar in sorted(glob.glob(os.path.join(T, "aar-files", "test", "*.aar"))):
        unpack(aar, os.path.join(T, "test-classes"), None)
    for aar in sorted(glob.glob(os.path.join(T, "aar-files", "main", "*.aar"))):
        res_dir = os.path.join(T, "aar-res", os.path.basename(aar)[:-4])
        package = unpack(aar, os.path.join(T, "classes"), res_dir)
        if package:
            packages.append(package)
    with open(marker, "w") as f:
        f.write("\n".join(packages))
    return packages


def newest(paths):
    times = [os.path.getmtime(os.path.join(d, f)) for p in paths for d, _, fs in os.walk(p) for f in fs]
    return max(times + [os.path.getmtime(p) for p in paths if os.path.isfile(p)] + [0])


def aapt(packages):
    apk = os.path.join(T, "resources.ap_")
    gen = os.path.join(T, "generated-sources", "r")
    inputs = ["src/main/res", "src/main/AndroidManifest.xml"]
    if os.path.exists(apk) and os.path.isdir(gen) and os.path.getmtime(apk) > newest(inputs):
        return
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    # aapt knows API 29 at most: attributes that came later stay in the manifest Robolectric reads.
    manifest = os.path.join(T, "aapt-manifest", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(manifest), exist_ok=True)
    with open(manifest, "w") as f:
        f.write("\n".join(l for l in open(inputs[1]).read().split("\n") if "dataExtractionRules" not in l))
    cmd = ["aapt", "package", "-f", "-m", "--no-crunch", "--auto-add-overlay", "--non-constant-id",
           "--min-sdk-version", "23", "--target-sdk-version", "35", "--custom-package", BASE_R,
           "-M", manifest, "-I", FRAMEWORK, "-S", "src/main/res"]
    for res in sorted(glob.glob(os.path.join(T, "aar-res", "*", "res"))):
        cmd += ["-S", res]
    cmd += ["-J", gen, "-F", apk]
    subprocess.run(cmd, check=True)
    base = os.path.join(gen, *BASE_R.split("."), "R.java")
    text = open(base).read().replace("public static final class", "public static class")
    with open(base, "w") as f:
        f.write(text)
    kinds = re.findall(r"public static class (\w+) \{", text)
    for package in sorted(set(packages) - OWN_R):
        body = "".join("    public static final class %s extends %s.R.%s {}\n" % (k, BASE_R, k) for k in kinds)
        path = os.path.join(gen, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))


if __name__ == "__main__":
    aapt(unpack_all())

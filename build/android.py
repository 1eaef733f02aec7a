#!/usr/bin/env python3
"""Build step for Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks the
classes of the AARs that maven-dependency-plugin copied into target/aar, links the app's resources
and theirs with Debian's aapt into target/resources.ap_, writes the R classes into
target/generated-sources/r and tells Robolectric where the manifest and resources are."""
import io
import os
import re
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = sys.argv[1]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "io.valnevo.smilplayer"
# Packages whose R class the sources commit themselves: aapt must not write them again.
COMMITTED_R = {"io.valnevo.network", "io.valnevo.model", "androidx.cardview"}


def unpack_classes(aar, out_dir):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                for entry in jar.namelist():
                    if entry.endswith(".class") or entry.endswith(".kotlin_module"):
                        jar.extract(entry, out_dir)


def unpack_res(aar, out_dir):
    """Copies the AAR's res, with the two fixes that this aapt (framework API 29) needs."""
    found = False
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if not name.startswith("res/") or name.endswith("/"):
                continue
            data = z.read(name)
            if name.endswith(".xml") and "/values" in name:
                text = data.decode("utf-8")
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = "\n".join(l for l in text.split("\n") if '<attr name="android:lStar"/>' not in l)
                data = text.encode("utf-8")
            path = os.path.join(out_dir, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
            found = True
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
    return re.search(r'package="([^"]+)"', manifest).group(1), found


def aars(folder):
    folder = os.path.join(TARGET, "aar", folder)
    return sorted(os.listdir(folder)) if os.path.isdir(folder) else []


main_aars = aars("main")
res_dirs, packages = [], []
for name in main_aars:
    aar = os.path.join(TARGET, "aar", "main", name)
    unpack_classes(aar, os.path.join(TARGET, "classes"))
    out = os.path.join(TARGET, "aar-res", name[:-4])
    package, has_res = unpack_res(aar, out)
    if has_res:
        res_dirs.append(os.path.join(out, "res"))
    if package not in COMMITTED_R and package not in packages:
        packages.append(package)
for name in aars("test"):
    if name not in main_aars:
        unpack_classes(os.path.join(TARGET, "aar", "test", name), os.path.join(TARGET, "test-classes"))

gen = os.path.join(TARGET, "generated-sources", "r")
os.makedirs(gen, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "-J", gen,
           "-M", os.path.join(BASE, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(BASE, "src", "main", "res")]
for res in res_dirs:
    command += ["-S", res]
command += ["--auto-add-overlay", "-I", FRAMEWORK, "-F", os.path.join(TARGET, "resources.ap_"),
            "--extra-packages", ":".join(packages)]
subprocess.run(command, check=True)

config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % os.path.join(BASE, "src", "main", "AndroidManifest.xml"))
    f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
    f.write("android_custom_package=%s\n" % APP_PACKAGE)

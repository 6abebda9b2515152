#!/usr/bin/env python3
"""Maven puts no AAR on a class path and the androidx POMs pin clashing ranges, so a throwaway pom
copies the flat closure in androidx.txt and their classes are unzipped into target/classes (test
scope: target/test-classes). aapt links every AAR's res into the resource table Robolectric reads
and writes each library's R class."""
import glob, os, re, subprocess, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, "target")
aars = os.path.join(target, "aar")
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
rows = [[p.strip() for p in l.split(":")] for l in open(os.path.join(root, "tools", "androidx.txt"))
        if l.strip() and not l.startswith("#")]
rows = [["androidx." + r[0], r[1], r[2], "jar" if "jar" in r[3:] else "aar",
         "test" if "test" in r[3:] else "compile"] for r in rows]
stamp = os.path.join(target, "androidx.stamp")

if not os.path.exists(stamp):
    os.makedirs(aars, exist_ok=True)
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{t}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        "</exclusion></exclusions></dependency>" for g, a, v, t, _ in rows)
    pom = os.path.join(target, "androidx-pom.xml")
    with open(pom, "w") as f:
        f.write("<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId>"
                f"<artifactId>androidx</artifactId><version>1</version><dependencies>{deps}"
                "</dependencies></project>")
    subprocess.run(["mvn", "-q", "-B", "-f", pom,
                    "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies",
                    "-Dmdep.prependGroupId=true", "-DoutputDirectory=" + aars], check=True)

    def unzip(jar, dest):
        # module-info would make the class folders look like a module to the compilers.
        names = [n for n in jar.namelist() if not n.endswith("module-info.class")
                 and n != "META-INF/MANIFEST.MF"]
        jar.extractall(dest, names)

    for g, a, v, t, scope in rows:
        dest = os.path.join(target, "test-classes" if scope == "test" else "classes")
        with zipfile.ZipFile(os.path.join(aars, f"{g}.{a}-{v}.{t}")) as z:
            if t == "jar":
                unzip(z, dest)
                continue
            inner = [n for n in z.namelist() if n == "classes.jar" or re.match(r"libs/.*\.jar$", n)]
            for n in inner:
                z.extract(n, os.path.join(aars, g + "." + a))
                with zipfile.ZipFile(os.path.join(aars, g + "." + a, n)) as j:
                    unzip(j, dest)
            z.extractall(os.path.join(aars, g + "." + a),
                         [n for n in z.namelist() if n.startswith("res/") or n == "AndroidManifest.xml"])
    # aapt1 reads neither <id name=".."/> nor android:lStar (API 31; framework-res is 29).
    for path in glob.glob(os.path.join(aars, "*", "res", "**", "*.xml"), recursive=True):
        text = open(path, encoding="utf-8").read()
        fixed = re.sub(r"<id name=", '<item type="id" name=', text)
        fixed = re.sub(r'\s*android:lStar="[^"]*"|<attr name="android:lStar"\s*/>', "", fixed)
        open(path, "w", encoding="utf-8").write(fixed)
    open(stamp, "w").close()

res = [d for d in sorted(glob.glob(os.path.join(aars, "*", "res"))) if os.listdir(d)]
packages = sorted({re.search(r'package="([^"]+)"', open(m).read()).group(1)
                   for m in glob.glob(os.path.join(aars, "*", "AndroidManifest.xml"))})
apk = os.path.join(target, "test-classes", "robolectric", "resources.ap_")
os.makedirs(os.path.dirname(apk), exist_ok=True)
app_res = os.path.join(root, "src", "main", "res")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", manifest, "-I", "/usr/share/android-framework-res/framework-res.apk",
       "--extra-packages", ":".join(packages),
       "-J", os.path.join(target, "generated-sources", "aapt"), "-F", apk]
for d in ([app_res] if os.path.isdir(app_res) else []) + res:
    cmd += ["-S", d]
os.makedirs(os.path.join(target, "generated-sources", "aapt"), exist_ok=True)
subprocess.run(cmd, check=True)
config = os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w") as f:
    f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n")

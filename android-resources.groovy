// Android build steps that Maven lacks, run by gmavenplus at initialize:
// each AAR's classes (classes.jar and libs/*.jar) become one jar on the class path, its res/ and package are
// collected, and Debian's aapt makes R.java for the app and every library package plus the resource apk
// that Robolectric loads (found through com/android/tools/test_config.properties).
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aarDir = new File(target, 'aar')
def gen = new File(target, 'generated-sources/r')
def resDirs = []
def packages = [] as LinkedHashSet

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def name = "${a.groupId}-${a.artifactId}-${a.version}"
    def jar = new File(aarDir, name + '.jar')
    def res = new File(aarDir, name + '-res')
    def zip = new ZipFile(a.file)
    if (!jar.exists()) {
        jar.parentFile.mkdirs()
        def seen = [] as Set
        def out = new ZipOutputStream(new FileOutputStream(jar))
        zip.entries().findAll { it.name == 'classes.jar' || (it.name.startsWith('libs/') && it.name.endsWith('.jar')) }.each { e ->
            def ins = new ZipInputStream(zip.getInputStream(e))
            for (def z = ins.nextEntry; z != null; z = ins.nextEntry) {
                if (!z.directory && seen.add(z.name)) { out.putNextEntry(new ZipEntry(z.name)); out << ins; out.closeEntry() }
            }
        }
        out.close()
        zip.entries().findAll { it.name.startsWith('res/') && !it.directory }.each { e ->
            def f = new File(res, e.name.substring(4))
            f.parentFile.mkdirs()
            if (e.name.endsWith('.xml') && e.name.contains('/values')) {
                // aapt 1 at API 29: <id name=".."/> is written as an item, and android:lStar is unknown to it
                f.text = zip.getInputStream(e).getText('UTF-8')
                        .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .readLines().findAll { it.trim() != '<attr name="android:lStar"/>' }.join('\n')
            } else {
                f.bytes = zip.getInputStream(e).bytes
            }
        }
    }
    def manifest = zip.getEntry('AndroidManifest.xml')
    def pkg = manifest ? (zip.getInputStream(manifest).getText('UTF-8') =~ /package="([^"]+)"/) : null
    if (pkg?.find()) packages << pkg.group(1)
    zip.close()
    if (res.exists()) resDirs << res
    a.file = jar
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    a.artifactHandler = handler
}

gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen.path,
           '-M', "${project.basedir}/src/main/AndroidManifest.xml",
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', "${project.basedir}/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.join(':'), '-F', apk.path]
def proc = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start()
def text = proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException('aapt failed:\n' + text)

// androidx.core reads ColorStateListItem_android_lStar; at API 29 it is the library's own lStar attribute
gen.eachFileRecurse { f ->
    if (f.name == 'R.java' && f.text.contains('ColorStateListItem_lStar') && !f.text.contains('ColorStateListItem_android_lStar')) {
        f.text = f.text.replaceFirst(/public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);/,
                'public static $1int ColorStateListItem_lStar=$2; public static $1int ColorStateListItem_android_lStar=$2;')
    }
}

new File(gen, 'com/fenvimex/anle/BuildConfig.java').text =
        'package com.fenvimex.anle;\n\npublic final class BuildConfig {\n    public static final boolean DEBUG = true;\n}\n'

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${project.basedir}/src/main/AndroidManifest.xml\n" +
        "android_resource_apk=${apk.path}\nandroid_custom_package=com.fenvimex.anle\n"

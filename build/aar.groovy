/*
 * Run by gmavenplus in generate-sources. Maven puts no AAR on a class path, so each AAR is unpacked
 * under target/aar and its artifact pointed at a jar of its classes (classes.jar plus libs/*.jar).
 * Debian's aapt (v1) then makes the library R classes and target/resources.ap_ from src/main/res and
 * the AARs' res, and Robolectric is told where the manifest and the resource apk are.
 */
import java.util.zip.*

def out = new File(project.build.directory), gen = new File(out, 'generated-sources/aapt')
def jarHandler = session.container.lookup(org.apache.maven.artifact.handler.ArtifactHandler, 'jar')
def unzip = { File zip, File dir -> new ZipFile(zip).withCloseable { z -> z.entries().each { e ->
    def f = new File(dir, e.name)
    if (e.directory) f.mkdirs() else { f.parentFile.mkdirs(); f.bytes = z.getInputStream(e).bytes } } } }
def resDirs = [], pkgs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(out, "aar/${a.groupId}.${a.artifactId}-${a.version}"), jar = new File(dir, 'all.jar')
    if (!jar.exists()) {
        unzip(a.file, dir)
        // aapt v1 rejects <id name=...> and the API 31 attribute android:lStar
        if (new File(dir, 'res').exists()) new File(dir, 'res').eachDirMatch(~/values.*/) { d -> d.eachFileMatch(~/.*\.xml/) { f ->
            f.text = f.text.replace('<id name=', '<item type="id" name=').replace('<attr name="android:lStar"/>', '') } }
        def seen = [] as Set
        new ZipOutputStream(jar.newOutputStream()).withCloseable { zo ->
            ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles() ?: []).findAll { it.name.endsWith('.jar') }).each { j ->
                new ZipFile(j).withCloseable { z -> z.entries().findAll { !it.directory && seen.add(it.name) }.each { e ->
                    zo.putNextEntry(new ZipEntry(e.name)); zo << z.getInputStream(e); zo.closeEntry() } } } }
    }
    a.file = jar
    a.artifactHandler = jarHandler
    if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res')
    if (new File(dir, 'R.txt').size() > 0) pkgs << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}
gen.mkdirs()
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml'), apk = new File(out, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', manifest,
    '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen, '-F', apk,
    '-S', new File(project.basedir, 'src/main/res')] + resDirs.collectMany { ['-S', it] } + ['--extra-packages', pkgs.unique().join(':')]
def p = cmd*.toString().execute(), err = new StringBuilder()
p.waitForProcessOutput(System.out, err)
if (p.exitValue() != 0) throw new RuntimeException("aapt failed: $err")
new File(gen, 'io/obvelia/installer/R.java').delete() // the app keeps its checked-in R.java
project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot(new File(project.basedir, 'stubs/libadb').path) // the libadb replacement
def cfg = new File(out, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=$manifest\nandroid_resource_apk=$apk\nandroid_custom_package=io.obvelia.installer\n"

// Runs in generate-sources (gmavenplus): Maven puts no AAR on a class path, so each resolved AAR is
// unzipped under target/aars and stands for its classes.jar; aapt then makes R from the app's and
// the AARs' resources, and Robolectric is told where the resources and the manifest are.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def basedir = project.basedir
def manifest = new File(basedir, 'src/main/AndroidManifest.xml')
def resDirs = [new File(basedir, 'src/main/res')]
def packages = new LinkedHashSet(['com.renvofen.app.qiyue', 'm.mifan.ui.widget'])

project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
  def dir = new File(target, "aars/${artifact.groupId}.${artifact.artifactId}-${artifact.version}")
  if (!dir.isDirectory()) {
    new ZipFile(artifact.file).withCloseable { zip ->
      zip.entries().findAll { !it.directory }.each { entry ->
        def out = new File(dir, entry.name)
        out.parentFile.mkdirs()
        out.withOutputStream { os -> os << zip.getInputStream(entry) }
      }
    }
  }
  def handler = new DefaultArtifactHandler('jar')
  handler.addedToClasspath = true
  handler.language = 'java'
  artifact.artifactHandler = handler
  artifact.file = new File(dir, 'classes.jar')
  def res = new File(dir, 'res')
  if (res.isDirectory() && res.list().length > 0) {
    resDirs << res
    packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
  }
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
           '-I', project.properties['framework.res'], '-J', rDir.path,
           '-F', new File(target, 'resources.apk').path,
           '--extra-packages', packages.join(':')]
resDirs.each { cmd += ['-S', it.path] }
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) {
  throw new IllegalStateException("aapt failed:\n" + err)
}
project.addCompileSourceRoot(rDir.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${new File(target, 'resources.apk').path}
android_merged_manifest=${manifest.path}
android_custom_package=com.renvofen.jlcam
"""

// Runs in-process in Maven (gmavenplus-plugin, phase initialize).
// The build's Java/Kotlin sources are src/main/java and stubs/, less the files that the pom's
// <build.leftOut> property names (globs, one a line, relative to src/main/java, or starting with
// "stubs/"; they do not compile yet). -Dbuild.include=GLOB[,GLOB] takes globs of that list back
// into one build, to compile a left-out part without changing the pom. The kept files are copied
// to target/sources/{java,stubs}, which become the compile source roots that kotlinc and javac both
// read; src/test/java, filtered by the same globs, goes to target/sources/test, the test source
// root. Compiler messages name the copies: the same relative
// path under src/main/java (or stubs/) is the file to edit.
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.StandardCopyOption

def base = project.basedir
def target = new File(project.build.directory, 'sources')
def globs = (project.properties['build.leftOut'] ?: '').readLines()*.trim().findAll { it && !it.startsWith('#') }
def included = (session.userProperties.getProperty('build.include') ?: System.getProperty('build.include') ?: '').split(',')*.trim().findAll { it } as Set
globs = globs.findAll { !included.contains(it) }
def matchers = globs.collect { FileSystems.default.getPathMatcher('glob:' + it) }
int kept = 0, left = 0
def copy = { File from, File to, String prefix ->
    if (to.exists()) to.deleteDir()
    if (!from.isDirectory()) return
    from.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def rel = from.toPath().relativize(f.toPath())
        if (!(f.name.endsWith('.java') || f.name.endsWith('.kt'))) return
        def names = [prefix + rel.toString()]
        if (prefix == 'test/') {           // a test of a left-out file (FooTest.java for Foo.*) stays out with it
            names = [rel.toString()] + ['.java', '.kt'].collect { rel.toString().replaceFirst(/Test\.(java|kt)$/, it) }
        }
        if (names.any { n -> matchers.any { it.matches(java.nio.file.Paths.get(n)) } }) { left++; return }
        def out = to.toPath().resolve(rel)
        Files.createDirectories(out.parent)
        Files.copy(f.toPath(), out, StandardCopyOption.REPLACE_EXISTING)
        kept++
    }
}
copy(new File(base, 'src/main/java'), new File(target, 'java'), '')
copy(new File(base, 'stubs'), new File(target, 'stubs'), 'stubs/')
int keptMain = kept, leftMain = left
// tests of a left-out part stay out with it: the same globs, relative to src/test/java
copy(new File(base, 'src/test/java'), new File(target, 'test'), 'test/')
project.compileSourceRoots.clear()
project.addCompileSourceRoot(new File(target, 'java').absolutePath)
project.addCompileSourceRoot(new File(target, 'stubs').absolutePath)
project.testCompileSourceRoots.clear()
project.addTestCompileSourceRoot(new File(target, 'test').absolutePath)
log.info("sources: ${keptMain} files in the build, ${leftMain} left out by build.leftOut; " +
        "${kept - keptMain} test files, ${left - leftMain} left out with them")

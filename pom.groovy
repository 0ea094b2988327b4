// The Maven build, read through polyglot-groovy (.mvn/extensions.xml). resources.sh puts the AARs'
// classes on the class path and links the resources.
def kotlin = '2.1.0'
project {
  modelVersion '4.0.0'
  groupId 'com.valnetra'
  artifactId 'vrstation'
  version '1.0'
  properties {
    'maven.main.skip' 'true' // resources.sh compiles R.java
    argLine '-Drobolectric.usePreinstrumentedJars=false'
  }
  dependencyManagement {
    dependencies {
      dependency(groupId: 'androidx.compose', artifactId: 'compose-bom', version: '2024.12.01', type: 'pom', scope: 'import')
      // Pins over versions that some POMs ask for; a name alone is an AAR that POMs ask for as a
      // jar, which a harmless jar stands for while an aar-typed copy comes in beside it.
      ['org.robolectric:nativeruntime-dist-compat:1.0.19', 'androidx.lifecycle:lifecycle-common:2.8.7',
       'androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7:aar', 'androidx.lifecycle:lifecycle-process:2.8.7:aar',
       'androidx.core:core:1.13.1:aar', 'androidx.collection:collection:1.4.4', 'androidx.collection:collection-jvm:1.4.4',
       'androidx.collection:collection-ktx:1.4.4', 'androidx.annotation:annotation:1.8.1',
       'androidx.startup:startup-runtime:1.1.1:aar', 'androidx.graphics:graphics-path',
       'androidx.compose.ui:ui-graphics-android', 'androidx.compose.ui:ui-geometry-android', 'androidx.compose.ui:ui-text-android',
       'androidx.compose.ui:ui-util-android', 'androidx.compose.ui:ui-unit-android', 'androidx.compose.ui:ui-android',
       'androidx.compose.foundation:foundation-android', 'androidx.compose.foundation:foundation-layout-android',
       'androidx.annotation:annotation-experimental', 'androidx.compose.animation:animation-android', 'androidx.emoji2:emoji2',
       'androidx.compose.material:material-icons-core-android', 'androidx.compose.material:material-ripple-android',
       'androidx.compose.runtime:runtime-android', 'androidx.compose.runtime:runtime-saveable-android',
       'androidx.autofill:autofill', 'androidx.lifecycle:lifecycle-runtime-compose-android',
       'androidx.lifecycle:lifecycle-runtime-ktx', 'androidx.savedstate:savedstate', 'androidx.savedstate:savedstate-ktx',
       'androidx.arch.core:core-runtime'].each {
        def (g, a, v, t) = it.tokenize(':')
        if (v) dependency(groupId: g, artifactId: a, version: v, type: t ?: 'jar')
        else dependency(groupId: g, artifactId: a, scope: 'system', systemPath: '${java.home}/lib/jrt-fs.jar')
      }
    }
  }
  dependencies {
    ['androidx.compose.material3:material3-android:1.3.1', 'androidx.compose.material:material-icons-core-android:1.7.6',
     'androidx.compose.material:material-ripple-android:1.7.6', 'androidx.compose.animation:animation-android:1.7.6',
     'androidx.compose.foundation:foundation-android:1.7.6', 'androidx.activity:activity-compose:1.9.3',
     'androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7', 'androidx.lifecycle:lifecycle-runtime-ktx-android:2.8.7',
     'androidx.emoji2:emoji2:1.3.0', 'androidx.autofill:autofill:1.0.0', 'androidx.graphics:graphics-path:1.0.1',
     'org.jetbrains.kotlinx:kotlinx-serialization-json:1.7.3:jar', 'com.github.junrar:junrar:7.5.5:jar',
     'org.robolectric:android-all:15-robolectric-14663667-2:jar:provided', 'org.robolectric:robolectric:4.18.1:jar:test',
     'junit:junit:4.13.2:jar:test'].each {
      def (g, a, v, t, s) = it.tokenize(':')
      dependency(groupId: g, artifactId: a, version: v, type: t ?: 'aar', scope: s ?: 'compile')
    }
  }
  build {
    plugins {
      plugin {
        artifactId 'maven-dependency-plugin'
        executions { execution { phase 'generate-sources'; goals { goal 'copy-dependencies' }; configuration { includeTypes 'aar' } } }
      }
      plugin {
        artifactId 'maven-antrun-plugin'
        executions {
          execution {
            phase 'generate-sources'
            goals { goal 'run' }
            configuration { tasks { exec(executable: 'sh', failonerror: 'true') { arg(value: 'resources.sh') } } }
          }
        }
      }
      plugin {
        groupId 'org.jetbrains.kotlin'
        artifactId 'kotlin-maven-plugin'
        version kotlin
        executions {
          execution { id 'compile'; goals { goal 'compile' }; configuration { sourceDirs { d 'src/main/java'; d 'stubs' } } }
          execution { id 'test-compile'; goals { goal 'test-compile' } }
        }
        dependencies {
          ['kotlin-maven-serialization', 'kotlin-compose-compiler-plugin'].each {
            dependency(groupId: 'org.jetbrains.kotlin', artifactId: it, version: kotlin)
          }
        }
      }
    }
  }
}

#!/usr/bin/env python3
"""Run from the repo root (after `mvn -q -o generate-sources`, so target/classes holds R and the AAR classes).
Finds the largest set of src/main/java files (.java and .kt) that compile together with stubs/java, by dropping files
with errors until clean, then (with --write) writes that exclusion list into pom.xml's <build.excludes>.
  python3 /work/tools/fixpoint.py [--write] [--show FILE...]   (--show: print the errors of these files in the last round)"""
import subprocess, sys, os, re, glob, shutil, tempfile
root=os.getcwd()
M=os.path.expanduser('~/.m2/repository')
K='1.7.22'
kcp=':'.join([f'{M}/org/jetbrains/kotlin/kotlin-compiler-embeddable/{K}/kotlin-compiler-embeddable-{K}.jar',
 f'{M}/org/jetbrains/kotlin/kotlin-stdlib/{K}/kotlin-stdlib-{K}.jar', f'{M}/org/jetbrains/kotlin/kotlin-stdlib-common/{K}/kotlin-stdlib-common-{K}.jar',
 f'{M}/org/jetbrains/kotlin/kotlin-script-runtime/{K}/kotlin-script-runtime-{K}.jar', f'{M}/org/jetbrains/kotlin/kotlin-reflect/{K}/kotlin-reflect-{K}.jar',
 f'{M}/org/jetbrains/kotlin/kotlin-daemon-embeddable/{K}/kotlin-daemon-embeddable-{K}.jar',
 f'{M}/org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar', f'{M}/org/jetbrains/annotations/13.0/annotations-13.0.jar'])
if not os.path.exists('/tmp/cp-'+root.replace('/','_')+'.txt') or '--recp' in sys.argv:
    subprocess.run(['mvn','-q','-o','dependency:build-classpath','-Dmdep.outputFile=/tmp/cp-'+root.replace('/','_')+'.txt','-Dmdep.includeScope=compile'],check=True,capture_output=True)
depcp=':'.join(j for j in open('/tmp/cp-'+root.replace('/','_')+'.txt').read().strip().split(':') if 'testparameterinjector' not in j and 'robolectric/robolectric' not in j and '/junit/' not in j)
work=tempfile.mkdtemp(prefix='fp')
rclasses=os.path.join(work,'base'); os.makedirs(rclasses)
# simpler: compile R into base and rely on target/classes minus app classes
for d,_,fs in os.walk('target/classes'):
    rel=os.path.relpath(d,'target/classes')
    top=rel.split(os.sep)[0]
    for f in fs:
        p=os.path.join(rel,f)
        if p.endswith('.kotlin_module') or p.startswith('app/') or p.startswith('com/obleno') or p.startswith('com/kochava') or (p.startswith('uk/co/calnorel/nowmusicplusandroid/') and not re.match(r'uk/co/calnorel/nowmusicplusandroid/R(\$.*)?\.class$',p)):
            continue
        os.makedirs(os.path.join(rclasses,rel),exist_ok=True); shutil.copy2(os.path.join(d,f),os.path.join(rclasses,p))
# stubs/java classes are compiled with the app sources below
srcs=sorted(glob.glob('src/main/java/**/*.java',recursive=True)+glob.glob('src/main/java/**/*.kt',recursive=True))
stubs=sorted(glob.glob('stubs/java/**/*.java',recursive=True)+glob.glob('stubs/java/**/*.kt',recursive=True))
excluded=set(); lasterr={}
def errs(text,ext):
    out={}
    for m in re.finditer(r'^(?:e: )?(?:file://)?(\S+?\.%s):(\d+)(?::\d+)?: error:.*$'%ext,text,re.M):
        f=os.path.relpath(m.group(1),root) if os.path.isabs(m.group(1)) else m.group(1)
        out.setdefault(f,[]).append(m.group(0))
    return out
def supertype_errs(text,cur):
    out={}
    for m in re.finditer(r'^\s+class (\S+), unresolved supertypes',text,re.M):
        cls=m.group(1).split('$')[0]
        for c in cur:
            if c.endswith('/'+cls.replace('.','/')+'.java') or c.endswith('/'+cls.replace('.','/')+'.kt'):
                out.setdefault(c,[]).append(m.group(0).strip())
    return out
for it in range(40):
    cur=[s for s in srcs if s not in excluded]+stubs
    kts=[s for s in cur if s.endswith('.kt')]; javas=[s for s in cur if s.endswith('.java')]
    kout=os.path.join(work,'k'); shutil.rmtree(kout,ignore_errors=True); os.makedirs(kout)
    bad={}
    if kts:
        args=['java','-cp',kcp,'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler','-no-stdlib','-no-reflect','-jvm-target','11','-Xskip-metadata-version-check',
              '-Xnullability-annotations=@android.annotation:warn','-nowarn',f'-Xplugin={M}/org/jetbrains/kotlin/kotlin-android-extensions/{K}/kotlin-android-extensions-{K}.jar',
              '-P','plugin:org.jetbrains.kotlin.android:package=uk.co.calnorel.nowmusicplusandroid','-P',f'plugin:org.jetbrains.kotlin.android:variant=main;{root}/src/main/res',
              '-cp',rclasses+':'+depcp,'-d',kout]+[os.path.abspath(x) for x in cur]
        r=subprocess.run(args,capture_output=True,text=True)
        bad=errs(r.stderr,'kt'); bad.update(supertype_errs(r.stderr,cur))
        if r.returncode!=0 and not bad: print(r.stderr[:3000]); sys.exit(2)
    if not bad:
        open(os.path.join(work,'srcs'),'w').write('\n'.join(javas))
        r=subprocess.run(['javac','-nowarn','-Xmaxerrs','100000','-XDshould-stop.ifError=FLOW','-proc:none','-d',os.path.join(work,'j'),'-cp',kout+':'+rclasses+':'+depcp,'@'+os.path.join(work,'srcs')],capture_output=True,text=True)
        bad=errs(r.stderr,'java')
    badstubs=[b for b in bad if b.startswith('stubs/')]
    if badstubs:
        print('ERRORS IN stubs/ (fix these):'); [print('\n'.join(bad[b][:20])) for b in badstubs]; sys.exit(1)
    for f,e in bad.items(): lasterr.setdefault(f,e)  # the errors of the round a file first dropped out
    print('round',it,'files with errors',len(bad),file=sys.stderr)
    if it==0 and '--round0' in sys.argv:
        for f in sorted(bad,key=lambda f:-len(bad[f])): print('%4d %s'%(len(bad[f]),f))
    if not bad: break
    excluded|=set(bad)
ex=sorted(e.replace('src/main/java/','') for e in excluded)
if '--show' in sys.argv:
    for f in sys.argv[sys.argv.index('--show')+1:]:
        print('\n'.join(lasterr.get(f,[f+': compiles'])))
        print('(errors from the round in which the file first dropped out)')
print('%d of %d first-commit files out of the build'%(len(ex),len(srcs)))
if '--write' in sys.argv:
    s=open('pom.xml').read()
    body='\n'+''.join('      %s,\n'%e for e in ex)+'    '
    s=re.sub(r'<build.excludes>.*?</build.excludes>','<build.excludes>'+body.replace('\\','\\\\')+'</build.excludes>',s,flags=re.S)
    open('pom.xml','w').write(s); print('pom.xml build.excludes written')
else:
    print('\n'.join(ex))
shutil.rmtree(work,ignore_errors=True)

/*
 * Attaches to a running JVM by process id and loads the bundled native library libheap_dump.so
 * into it as an agent, using the JDK attach API through reflection. The VirtualMachine classes
 * come from the system tool class loader when one exists, or else from a tools.jar bundled as a
 * resource. The loader for that jar is cached in a static field shared by dump and attach. dump
 * lists the JVMs and calls attach only for the one whose id equals the pid. getFile turns a
 * classpath resource into a file on disk, extracting it to the jar's folder when needed.
 */
package com.alibaba.apm.heap.attach;

import com.alibaba.apm.heap.utils.SimpleLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import javax.tools.ToolProvider;

public class HeapAttach {
    /**
     * The loader of the bundled tools.jar, made once; one per call would keep the jar open again
     * each time.
     */
    private static URLClassLoader toolsJarLoader = null;

    public boolean dump(String pid) {
        try {
            // A missing pid is logged but returns true, so HeapDumpObserver carries on as it does
            // after an attach.
            if(pid == null || pid.length()<=0){
                SimpleLogger.writeLog("pid err:" + pid);
                return true;
            }
            ClassLoader toolsLoader = null;
            try {
                // This returns null when the running Java has no compiler tools, as on a bare JRE.
                // Errors are logged and also lead to the tools.jar route.
                toolsLoader = ToolProvider.getSystemToolClassLoader();
            } catch(Throwable e){
                SimpleLogger.writeLog("fail to get ToolClassLoader",e);
            }
            Class virtualMachine = null;
            Class virtualMachineDescriptor = null;
            if(toolsLoader == null){
                SimpleLogger.writeLog("use class to load tools.jar");
                File toolsjar = getFile("/tools.jar");
                if(toolsjar == null || !toolsjar.exists()){
                    SimpleLogger.writeLog("fail to get tools.jar");
                    return false;
                }
                if(toolsJarLoader == null){
                    toolsJarLoader = new URLClassLoader(new URL[]{toolsjar.toURI().toURL()});
                }
                virtualMachine = toolsJarLoader.loadClass("com.sun.tools.attach.VirtualMachine");
                virtualMachineDescriptor = toolsJarLoader.loadClass("com.sun.tools.attach.VirtualMachineDescriptor");
            }else {
                virtualMachine = toolsLoader.loadClass("com.sun.tools.attach.VirtualMachine");
                virtualMachineDescriptor = toolsLoader.loadClass("com.sun.tools.attach.VirtualMachineDescriptor");
            }

            // list and attach are static, so they are invoked with a null receiver. Each
            // descriptor's id is the process id as a string, and pid must match it exactly: "1234"
            // matches, but " 1234" does not.
            Method listMethod = virtualMachine.getMethod("list");
            Object list = listMethod.invoke(null);
            Method idMethod = virtualMachineDescriptor.getMethod("id");

            if (list instanceof List) {
                boolean isAttach = false;
                boolean exeAttach = false;
                List allJavaProcesses = (List) list;
                StringBuilder sb = new StringBuilder();
                for (Object o : allJavaProcesses) {
                    Object idObj = idMethod.invoke(o);
                    // The listed ids are collected only for the failure message.
                    sb.append(idObj + "|");
                    if (pid.equals(idObj)) {
                        if (attach(pid)) {
                            isAttach = true;
                            exeAttach = true;
                        }
                    }
                }
                if (!isAttach) {
                    SimpleLogger.writeLog("fail attach err,pid:" + pid + ",exeAttach:" + exeAttach + ",pids:" + sb.toString());
                }
            }
            // true is returned whether or not a JVM matched; a miss is only logged.
            return true;
        } catch (Throwable e) {
            SimpleLogger.writeLog("attachFail:", e);
            return false;
        }
    }

    private boolean attach(String pid) throws Exception{
        File file = getFile("/libheap_dump.so");
        if(file == null || !file.exists()){
            SimpleLogger.writeLog("err file path::"+file.getAbsolutePath());
            return false;
        }
        String path = file.getAbsolutePath();
        SimpleLogger.writeLog("so path::" + path);
        // The loader is looked up again here rather than passed in from dump. The fallback reuses
        // the cached toolsJarLoader if dump already created it.
        ClassLoader toolsLoader = ToolProvider.getSystemToolClassLoader();
        Class virtualMachine = null;
        Class virtualMachineDescriptor = null;
        if(toolsLoader == null){
            File toolsjar = getFile("/tools.jar");
            if(toolsjar == null || !toolsjar.exists()){
                SimpleLogger.writeLog("fail to get tools.jar");
                return false;
            }
            if(toolsJarLoader == null){
                toolsJarLoader = new URLClassLoader(new URL[]{toolsjar.toURI().toURL()});
            }
            virtualMachine = toolsJarLoader.loadClass("com.sun.tools.attach.VirtualMachine");
        }else {
            virtualMachine = toolsLoader.loadClass("com.sun.tools.attach.VirtualMachine");
        }
        Method attachMethod = virtualMachine.getMethod("attach", String.class);
        // attach connects to the target JVM, and loadAgentPath asks it to load the library by its
        // absolute path. detach runs in finally, so the connection is closed even if loading
        // throws.
        Object vm = attachMethod.invoke(null, pid);
        try {
            Method loadAgentPath = virtualMachine.getMethod("loadAgentPath", String.class);
            loadAgentPath.invoke(vm,path);
        } finally {
            virtualMachine.getMethod("detach").invoke(vm);
        }
        return true;
    }

    private File getFile(String resource) throws Exception {
        URL res = this.getClass().getResource(resource);
        // the URL is escaped (a space is "%20"); the file system wants the path decoded
        String path =  URI.create(res.getPath()).getPath();
        // Inside a jar, the decoded path looks like "/opt/lib/app.jar!/tools.jar". It becomes the
        // jar's folder plus the resource name, "/opt/lib/tools.jar".
        if(path.indexOf("!")>0){
            path = path.substring(0,path.substring(0,path.indexOf("!")).lastIndexOf("/"))+resource;
        }
        // A leftover scheme prefix is dropped along with everything before the first colon, so
        // "file:/opt/x" becomes "/opt/x".
        if(path.indexOf(":")>0){
            path = path.substring(path.indexOf(":")+1);
        }
        File tmpFile = new File(path);

        File file = null;
        // A file already next to the jar is reused, so extraction happens only once for each
        // location.
        if(tmpFile.exists()){
            file = tmpFile;
        }else if(res.toString().startsWith("jar:")) {
            InputStream input = this.getClass().getResourceAsStream(resource);
            file= new File(path);
            try {
                if(!file.exists()){
                    file.createNewFile();
                }
                OutputStream out = new FileOutputStream(file);
                try {
                    int read;
                    byte[] bytes = new byte[1024];

                    while ((read = input.read(bytes)) != -1) {
                        out.write(bytes, 0, read);
                    }
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                // a partial file would be taken as extracted on the next call
                file.delete();
                throw e;
            } finally {
                input.close();
            }
        }else {
            file = new File(res.getFile());
        }
        return file;
    }

}

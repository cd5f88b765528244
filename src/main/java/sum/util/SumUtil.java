/*
 * Static helpers used across the tools. They cover identity strings, an info flag read once from
 * the environment, and parsing of name/flag entry files. They also handle prefix filtering of
 * class names, file copying and writing, locating and copying a class file, hex encoding, digests,
 * Base64 serialization, and finding the code's own location. extractClass is the main chain. It
 * tries the additional jars, then the agent class path, then the environment class path, then the
 * jars in programPath/lib. It hands each candidate to extractClassFromJar and stops at the first
 * that copies the class into dstDirAbsPath.
 */
package sum.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.bind.DatatypeConverter;

public class SumUtil {

    

	
	/**
	 * Uses hashCode rather than the identity hash, so a class that overrides hashCode changes the
	 * hex suffix.
	 */
	public static String toIdentityString(Object object) {
		
		return object.getClass().getName() + '@' + Integer.toHexString(object.hashCode());
	}

	
	public static String identityHashHex(Object object){
		return Integer.toHexString(object.hashCode());
	}
	
    /**
     * Set once by the static initializer below and never changed afterwards.
     */
    private static boolean infoEnabled;

    
    
    
    static {
        
        StringBuilder sb = new StringBuilder(); 
        
        sb.append("sum4jta");
        sb.append("_");
        sb.append("info");
        
        
        // The variable read is "sum4jta_info"; the flag is enabled only when its value is exactly
        // "1".
        String varVal = System.getenv(sb.toString());
        
        if (varVal != null && (!varVal.isEmpty()) && varVal.equals("1")) {
            infoEnabled = true;
        }
        // sum4jta_info=1
    }
    
    public static boolean isInfoEnabled() {

        return infoEnabled;
    }

    

    // collects the names of entries whose flag is "1"
    public static List<String> readEnabledEntries(String projectDir, String entriesFileName) {
        // Returns null, never an empty list, when the file is missing, blank, or has no entry
        // flagged "1". Separators come from AgentConstants and are used as regular expressions. An
        // entry with no second part throws inside the loop, and the catch turns the whole result
        // into null.
        List<String> result = null;
        try {
            File f = new File(projectDir + File.separator + entriesFileName);
            if (f.exists()) {
                // Trimming keeps a trailing newline from forming an empty last entry.
                String content = FileText.readText(f).trim();
                if (content.isEmpty()) {
                    return result;
                }
                // each entry is split into its name and its flag
                String entries[] = content.split(AgentConstants.ENTRY_SEPARATORS[0]);
                for (String entry : entries) {
                    String s[] = entry.split(AgentConstants.ENTRY_SEPARATORS[1]);
                    if (s[1].equals("1")) {
                        if (result == null) {
                            result = new ArrayList<String>();
                        }
                        result.add(s[0]);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println(e.toString());
            result = null;
        }
        return result;
    }

    /**
     * Same parsing as readEnabledEntries, but with the ALT_ENTRY_SEPARATORS pair.
     */
    public static List<String> readEnabledEntriesAlt(String projectDir, String entriesFileName){
        List<String> result = null;
        try {
            File f = new File(projectDir + File.separator + entriesFileName);
            if (f.exists()) {
                String content = FileText.readText(f).trim();
                if (content.isEmpty()) {
                    return result;
                }
                                
                String entries[] = content.split(AgentConstants.ALT_ENTRY_SEPARATORS[0]);
                for (String entry : entries) {
                    String s[] = entry.split(AgentConstants.ALT_ENTRY_SEPARATORS[1]);
                    if (s[1].equals("1")) {
                        if (result == null) {
                            result = new ArrayList<String>();
                        }
                        result.add(s[0]);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println(e.toString());
            result = null;
        }
        return result;
    }    
    
    /**
     * Stops at the first matching prefix; an empty list gives false.
     */
    public static boolean startsWithAny(String value, List<String> prefixes) {

        boolean result = false;

        for (String s : prefixes) {
            if (value.startsWith(s)) {
                result = true;
                break;
            }
        }
        return result;
    }

    // false if className misses all non-empty includePrefixes
    // or starts with one of the excludePrefixes
    public static boolean isAllowed(String className, List<String> includePrefixes, List<String> excludePrefixes) {

        boolean result = true;

        // A null or empty list imposes no rule. Exclusion is checked after inclusion, so a name
        // matching both lists is rejected. For example, with includePrefixes ["java."] and
        // excludePrefixes ["java.awt."], "java.util.List" passes and "java.awt.Frame" does not.
        if (includePrefixes != null && (!includePrefixes.isEmpty())) {
            if (!startsWithAny(className, includePrefixes)) {
                return false;
            }
        }
        if (excludePrefixes != null && (!excludePrefixes.isEmpty())) {
            if (startsWithAny(className, excludePrefixes)) {
                return false;
            }
        }
        return result;
    }

    /**
     * Copies in 1024-byte chunks until read returns no bytes. An existing out file is overwritten,
     * and both streams are closed by the try-with-resources.
     */
    public static void copyFile(File in, File out)
            throws IOException {
        try (InputStream inStream = new FileInputStream(in);
                OutputStream outStream = new FileOutputStream(out)) {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, count);
            }
        }
    }
   
    /**
     * Replaces the file's contents with str and a line break. The result is true once both writes
     * succeed; a later failure to close is only printed.
     */
    public static boolean writeLine(File toFile, String str) {

        boolean bResult = false;
        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new FileWriter(toFile));
            writer.write(str);
            writer.newLine();

            bResult = true;

        } catch (FileNotFoundException e) {
            System.err.println(e);
        } catch (IOException e) {
            System.err.println(e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                System.err.println(e);
            }
        }
        return bResult;
    }
    
    /**
     * Writes each string on its own line, replacing the file. Failures while closing are ignored
     * and do not change the result.
     */
    public static boolean writeLines(File toFile, List<String> aStr) {

        boolean bResult = false;
        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new FileWriter(toFile));
            for (String str : aStr) {
                writer.write(str);
                writer.newLine();
            }
            bResult = true;

        } catch (FileNotFoundException e) {
            System.err.println(e);
        } catch (IOException e) {
            System.err.println(e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }


        return bResult;

    }    
    
    /**
     * Captures the same text printStackTrace would print, causes included.
     */
    public static String stackTraceToString(Exception e){
        String result = "";
        try{
            StringWriter sw = new StringWriter();
            PrintWriter printWriter = new PrintWriter(sw);
            e.printStackTrace(printWriter);
            result = sw.toString();
        }catch(Exception ex){
            result = "bad stack2stringNoFormat";
        }
        
        return result;
    }
 

    /**
     * The class name gets ".class" appended, so "a.b.C" is searched as "a.b.C.class". Only the
     * additional jars get programPath as a base for relative names. Entries ending in
     * "RaceCatcher.jar" are skipped there.
     */
    public static boolean extractClass(String dstDirAbsPath, String className, String[] additionalJarsFullPath, String programPath, String agentClassPath, String envCp, boolean activateWorldWriteAttribute) {

        if (dstDirAbsPath == null) {
            return false;
        }
        
        boolean result = false;
        String classFileName = className + ".class";

        if (additionalJarsFullPath != null){
            for (String str : additionalJarsFullPath) {

                if (str.endsWith("RaceCatcher.jar")){
                    continue;
                }

                boolean r = extractClassFromJar(dstDirAbsPath, classFileName, str, programPath, activateWorldWriteAttribute);
                if (r) {
                    result = true;
                    break;
                }
            }
        }
        
        if (result == false && (agentClassPath != null)) {
            // Each class path element, jar or directory, is tried in order.
            String[] aCp = agentClassPath.split(File.pathSeparator);

            for (String fullJarName : aCp) {
                result = extractClassFromJar(dstDirAbsPath, classFileName, fullJarName, null, activateWorldWriteAttribute);
                if (result == true) {
                    break;
                }
            }
        }
        
        if (result == false && (envCp != null)) {
            String[] aCp = envCp.split(File.pathSeparator);

            for (String fullJarName : aCp) {
                result = extractClassFromJar(dstDirAbsPath, classFileName, fullJarName, null, activateWorldWriteAttribute);
                if (result == true) {
                    break;
                }
            }
        }
        
        if (result == false) {
            // Only files whose names end in "jar" are tried from the lib directory.
            String libDirPath = programPath + File.separator + "lib";
            File libDir = new File(libDirPath);
            if (libDir != null) {
                if (libDir.exists() && libDir.isDirectory()) {
                    File[] theFiles = libDir.listFiles();
                    if (theFiles != null) {
                        for (File f : theFiles) {
                            String fullJarName = f.getPath();
                            if (fullJarName.endsWith("jar")) {
                                result = extractClassFromJar(dstDirAbsPath, classFileName, fullJarName, null, activateWorldWriteAttribute);
                                if (result) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

        }
        return result;
    }

    
    /**
     * Copies at most one matching class, keeping its package directories under dstDirAbsPath, and
     * returns whether it did. Every failure ends in false.
     */
    private static boolean extractClassFromJar(String dstDirAbsPath, String classFileName,
            String fullJarName, String basePath, boolean activateWorldWriteAttribute) {

        ZipFile jarFile = null;
        boolean result = false;

        try {

            try {
                
                // A name not ending in ".jar" is treated as a class directory. For example,
                // "a.b.C.class" is looked for at dir/a/b/C.class and copied to dst/a/b/C.class.
                if (!fullJarName.endsWith(".jar")){
                    // not a jar: it may be a directory holding class files
                    File possibleSrcFileOrDir = new File(fullJarName);
                    if (possibleSrcFileOrDir!=null && possibleSrcFileOrDir.exists() && possibleSrcFileOrDir.isDirectory()){
                        
                        String smallName = classFileName.substring(0, classFileName.indexOf(".class")).replace('.', File.separatorChar);
                        String smallFileName = smallName + ".class";
                        String fullPathToClassFile = fullJarName + File.separatorChar + smallFileName;
                        File theFile = new File(fullPathToClassFile);
                        if (theFile!=null && theFile.exists()){
                            File target = new File(dstDirAbsPath + File.separator + smallFileName);
                            // Missing package directories under the destination are created before
                            // the copy.
                            target.getParentFile().mkdirs();
                            copyFile(theFile, target);
                            return true;
                        }
                        
                    }
                    return false;
                }

                // A leading '.' is dropped and the rest is appended to basePath. For example,
                // "./x.jar" with "/p" opens "/p" + separator + "/x.jar". Without basePath,
                // jarFile stays null and false is returned.
                if (fullJarName.startsWith(".")){
                    if (basePath != null){
                        jarFile = new ZipFile(basePath + File.separator + fullJarName.substring(1));
                    }
                }else{
                    jarFile = new ZipFile(fullJarName);
                }

            } catch (ZipException e) {

                // it could be relative path

                if (basePath != null) {
                    // If opening relative to basePath also fails, the outer catch returns false.
                    jarFile = new ZipFile(basePath + File.separator + fullJarName);
                }

            } catch (FileNotFoundException e) {

                // it could be relative path

                if (basePath != null) {
                    jarFile = new ZipFile(basePath + File.separator + fullJarName);

                }

            } catch (Exception e) {
                // Any other failure to open the jar gives false.
                return result;
            }

            if (jarFile == null) {
                return result;
            }

            Enumeration<? extends ZipEntry> entries;
            entries = jarFile.entries();

            ZipEntry currentEntry = null;

            while (entries.hasMoreElements()) {

                currentEntry = entries.nextElement();
                if (currentEntry.isDirectory()) {
                    continue;
                }

                String currentEntryName = currentEntry.getName();

                if (!currentEntryName.endsWith(".class")) {
                    continue;
                }

                // Entry "a/b/C.class" becomes "a.b.C.class" for comparison with classFileName.
                if (!currentEntryName.replace('/', '.').equals(classFileName)) {
                    continue;
                }

                // create directory structure if it does not exist according to
                // package structure.

                String packageName = SumUtil.getPackageName(currentEntryName);
                // "a/b/C.class" gives package "a/b", which becomes "a\b" on Windows.
                String packagePath = packageName.replace('/', File.separatorChar);

                String absTargetDirName = dstDirAbsPath + File.separator + packagePath;
                File targetDir = new File(absTargetDirName);

                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                    if (activateWorldWriteAttribute){
                        // Grants write permission to every user, but only for the innermost
                        // directory just created.
                        targetDir.setWritable(true, false);
                    }
                }

                // get a class file from jar file as stream and write content of
                // stream into file.
                BufferedInputStream bis = null;
                FileOutputStream fos = null;
                byte[] byteArray = null;
                int readedByteCount = 0;
                int chunkSize = 1024;
                byteArray = new byte[chunkSize];
                try {

                    bis = new BufferedInputStream(jarFile.getInputStream(currentEntry));
                    // An existing class file at the target is overwritten.
                    fos = new FileOutputStream(dstDirAbsPath + File.separator + currentEntryName.replace('/', File.separatorChar));
                    BufferedOutputStream bos = new BufferedOutputStream(fos, chunkSize);

                    while ((readedByteCount = bis.read(byteArray, 0, chunkSize)) != -1) {
                        bos.write(byteArray, 0, readedByteCount);
                    }

                    bos.flush();
                    bos.close();
                } finally {
                    if (bis != null) {
                        bis.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }

                result = true;
                break;
            }

            jarFile.close();

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Cuts at the last "/" when one exists, otherwise at the last ".". "a/b/C.class" gives "a/b",
     * "a.b.C" gives "a.b", and a name with neither gives "".
     */
    public static String getPackageName(String classPath) {

        String result = "";
        int splitCharCode = '.';
        if (classPath.contains("/")) {
            splitCharCode = '/';
        }
        int splitCharPosition = classPath.lastIndexOf(splitCharCode);
        if (splitCharPosition > -1) {
            result = classPath.substring(0, splitCharPosition);
        }
        return result;
    }
    
    /**
     * Runs of newlines, tabs and spaces count as one break, so "a  b\tc" gives three tokens. A
     * failure, such as a null line, gives null.
     */
    public static String[] tokenize(String aLine) {

        String splitValues[] = null;
        try {
            StringTokenizer st = new StringTokenizer(aLine, "\n\t ");
            int len = st.countTokens();
            splitValues = new String[len];
            for (int i = 0; i < len; i++) {
                splitValues[i] = st.nextToken();
            }
        } catch (Exception e) {
        }

        return splitValues;
    }
    
    /**
     * Each byte becomes two digits, high nibble first. The unsigned shift and 0x0F mask strip sign
     * extension, so byte -1 gives "FF" and 0x3A gives "3A".
     */
    public static String toHexUpper(byte[] data) {
        final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'};
        final char[] buf = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            buf[i * 2] = digits[(data[i] >>> 4) & 0x0F];
            buf[i * 2 + 1] = digits[data[i] & 0x0F];
        }
        return new String(buf);
    }

    /**
     * Same as toHexUpper but with lowercase digits.
     */
    public static String toHexLower(byte[] data) {
        final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'};
        final char[] buf = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            buf[i * 2] = digits[(data[i] >>> 4) & 0x0F];
            buf[i * 2 + 1] = digits[data[i] & 0x0F];
        }
        return new String(buf);
    }     


    /**
     * Returns 32 lowercase hex digits. It returns null for a null or missing file, and also when
     * reading fails, since that failure is caught and printed.
     */
    public static String md5OfFile(File file) throws NoSuchAlgorithmException {

        String result = null;

        if (file == null) {
            return result;
        }

        if (!file.exists()) {
            System.out.println("cannot get file signature: file not found. " + file.getPath());
            return result;
        }

        FileInputStream fis = null;

        try {

            fis = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int bytesRead = 0;

            while ((bytesRead = fis.read(buffer)) != -1) {

                digest.update(buffer, 0, bytesRead);
            }

            result = SumUtil.toHexLower(digest.digest());

        } catch (Exception e) {

            System.out.println(e.getMessage());

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }
    
    /**
     * Hashes the array in 1024-byte chunks and returns 32 lowercase hex digits, or null for null
     * input.
     */
    public static String md5OfBytes(byte[] data) {

        String result = null;

        if (data == null) {
            return result;
        }

        ByteArrayInputStream bis = null;

        try {

            bis = new ByteArrayInputStream(data);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int bytesRead = 0;

            while ((bytesRead = bis.read(buffer)) != -1) {

                digest.update(buffer, 0, bytesRead);
            }

            result = SumUtil.toHexLower(digest.digest());

        } catch (Exception e) {

            System.err.println(e.getMessage());

        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }    
    
    
    
    /**
     * Unlike the MD5 helpers, returns uppercase hex: 64 digits, or null for null input.
     */
    public static String sha256OfBytes(byte[] data) {

        String result = null;

        if (data == null) {
            return result;
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try {

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[1024];
            int bytesRead = 0;

            while ((bytesRead = bis.read(buffer)) != -1) {

                digest.update(buffer, 0, bytesRead);
            }

            result = SumUtil.toHexUpper(digest.digest());

        } catch (Exception e) {

            System.err.println(e.getMessage());

        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }    
    
    
    /**
     * Uses Java serialization, so obj and everything it references must be Serializable, or
     * writeObject throws. The bytes are then Base64-encoded.
     */
    public static String serializeToBase64(Object obj) throws IOException {
        
        ByteArrayOutputStream baos = null;
        ObjectOutput out = null;
        
        try{
            
            baos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(baos);
            out.writeObject(obj);
            
            return DatatypeConverter.printBase64Binary(baos.toByteArray());
            
        }finally{
            out.close();
            baos.close();
        }
        
    }
    
    /**
     * Returns the canonical path of the jar or class directory SumUtil was loaded from. getPath
     * decodes URI escapes such as "%20" into spaces first.
     */
    public static String getInstallDir() throws URISyntaxException, IOException{

        
        File classFile = new File(SumUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
        return classFile.getCanonicalPath();
        
    }

}

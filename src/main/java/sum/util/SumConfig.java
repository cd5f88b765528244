/*
 * A process-wide singleton that finds the installation directory, reads config/Sum.cfg from it
 * into a key/value map, and answers lookups for "COMMON/" and "SRV/" keys. getInstance always
 * builds it with fromAgent false. In that mode the directory comes from the SUMDIR property, the
 * SUM4JAVA or SUMDIR environment variable, or the location of the running code, in that order. The
 * file is read twice through one marked reader. The first pass counts entries against a cap of 40,
 * and the second fills the map. A missing file or too many entries shows an error, then ends the
 * process.
 */
package sum.util;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JOptionPane;

public final class SumConfig {

    /**
     * Created lazily by getInstance, which locks the class so only one instance is built.
     */
    private static SumConfig _instance;
    private String configFilePath;
    private File configFile;
    private String installDir;
    /**
     * Stays null until the second read pass starts, so a failure before that leaves no map for the
     * getters.
     */
    private Hashtable<String, String> _settings = null;
    /**
     * Cap on counted entries; a file with 41 non-blank, non-"#" lines ends the process.
     */
    private final int maxEntries = 40;
    private String configDir;
    
    private SumConfig(boolean fromAgent) {
        loadConfig(fromAgent);
    }

    public synchronized static SumConfig getInstance() {

        if (_instance == null) {
            _instance = new SumConfig(false);
        }
        return _instance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Refusing clone keeps the singleton from being copied.
        throw new CloneNotSupportedException();
    }

    /**
     * Falls back to standard output when no display is available for the dialog.
     */
    private void showInitError() {

        String msg = "cannot init Config class: SUMDIR property not set, env. var not defined, cannot get path to installation. \n Application must exit";
        try {
            JOptionPane.showMessageDialog(null,
                    msg, 
                    "Error", 
                    JOptionPane.ERROR_MESSAGE);
        }catch(HeadlessException e){//headless mode probably
            System.out.println(msg);
        }
        
    }

    private void loadConfig(boolean fromAgent) {

        // On Windows, for example, ALLUSERSPROFILE "C:\ProgramData" gives
        // "C:\ProgramData\TSI\sum4jta".
        if (OperatingSystem.isWindows()) {

            
            StringBuilder sb = new StringBuilder();

            sb.append(System.getenv("ALLUSERSPROFILE")).append(File.separator);
            sb.append("TSI").append(File.separator).append("sum4jta");
            installDir = sb.toString();
            

        } else if (OperatingSystem.isMac() || OperatingSystem.isLinux()) {
            
            if (fromAgent){
                
                // Agent mode uses "$HOME/ThinkingSoftware/RaceCatcher" and ignores SUMDIR and the
                // other variables.
                String home = System.getenv("HOME");
                installDir = home + File.separator + "ThinkingSoftware" + File.separator + "RaceCatcher";

                
            }else{
                
                String sumDir = System.getProperty("SUMDIR");
                if (sumDir == null) {

                    sumDir = System.getenv("SUM4JAVA");

                    if (null == sumDir) {
                        sumDir = System.getenv("SUMDIR");
                        if (null == sumDir) {
                            String libPath = null;

                            // used only when neither the SUMDIR property nor the SUM4JAVA/SUMDIR env. vars are set
                            try {
                                libPath = SumUtil.getInstallDir();
                                if (libPath == null) {
                                    showInitError();
                                    // Both failure paths exit with status 0 after the message.
                                    System.exit(0);
                                }
                            } catch (Exception e) {
                                showInitError();
                                System.exit(0);
                            }

                            // The grandparent of the code location: a jar at "/opt/sum/lib/x.jar"
                            // gives "/opt/sum".
                            sumDir = new File(libPath).getParentFile().getParentFile().getPath();
                        }
                    }
                }
                installDir = sumDir;
                
            }
        }

        // installdir already defined

        configDir = installDir + File.separatorChar + "config";
        configFilePath = configDir + File.separatorChar + "Sum.cfg";

        BufferedReader br = null;
        configFile = null;
        
        try {

            configFile = new File(configFilePath);

            if (configFile == null || (!configFile.exists())) {
                
                boolean found = false;
                if (!OperatingSystem.isWindows()){
                    // A path with backslash-escaped spaces is retried unescaped: "/a\
                    // b/config/Sum.cfg" becomes "/a b/config/Sum.cfg".
                    if (configFilePath.contains("\\ ")){
                        
                        String updated = configFilePath.replace("\\ ", " ");
                        configFile = new File(updated);
                        if (configFile!=null && configFile.exists()){
                            found = true;
                            configFilePath = updated;
                        }
                        
                    }
                }
                
                if (found == false){
                    
                    if (fromAgent){
                        // The catch of Exception below catches this and prints it to standard
                        // error, so the constructor returns with _settings still null.
                        throw new RuntimeException("RaceCatcher installation not found");
                    }else{
                        String msg = "Not found config file " + configFilePath + "\n Application must exit";
                        try {
                            JOptionPane.showMessageDialog(null,msg, 
                                "Error", 
                                JOptionPane.ERROR_MESSAGE);
                        } catch (HeadlessException ex) {
                            System.out.println(msg);
                        }
                        
                        System.exit(1);
                    }
                    
                    
                }

            }

            // The size in bytes bounds the characters the first pass reads, so it serves as the
            // mark's read-ahead limit.
            int length = (int) configFile.length();

            br = new BufferedReader(new FileReader(configFilePath));

            String line;
            int counter = 0;
            // Marking here lets the second pass rewind to the start with reset instead of
            // reopening the file.
            br.mark(length + 1);
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith("#")) {
                    if (line.length() > 0) {
                        counter++;
                    }
                }
            }

            // The count includes repeated keys, though only the first of each is stored.
            if (maxEntries < counter) {
                String msg = "Config file has been corrupted. \nreinstall to fix the problem.\n\n Application must exit";
                try {
                    JOptionPane.showMessageDialog(null, msg,
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                } catch (HeadlessException ex) {
                    System.out.println(msg);
                }
                System.exit(1);
            }

            _settings = new Hashtable<>(counter);

            br.reset();        
            
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith("#")) {
                    continue;
                }

                // The line is split on every "=": "a=b" stores "b", and "a=" stores "" because
                // split drops trailing empty parts. "a=b=c" gives three parts and is skipped. The
                // first occurrence of a key wins.
                String[] aEntry = line.split("=");

                if (false == _settings.containsKey(aEntry[0])) {
                    if (aEntry.length == 1) {
                        _settings.put(aEntry[0], "");
                        continue;
                    }
                    if (aEntry.length == 2) {
                        _settings.put(aEntry[0], aEntry[1]);
                    }
                }
            }

        } catch (IOException e) {
            System.err.println("SumConfig.init: " + e.toString());
        } catch (Exception e) {
            System.err.println("SumConfig.init: " + e.toString());
        } finally {
            try {
                // br is null when the file was never opened, and the resulting exception is
                // swallowed by the empty catch.
                br.close();
            } catch (Exception e) {
            }
        }
    }
  
    
    
    /**
     * Key "X" is looked up as "COMMON/X". A missing key gives "", and a value containing "%" is
     * passed through PropertyExpander.expand.
     */
    public String getCommonSetting(String key) {
        String result = _settings.get("COMMON/"+key);
        if (result!=null){
            if (result.contains("%")){
                result = PropertyExpander.expand(result);
            }
        }else{
            result = "";
        }
        
        return result;
    }
    
    /**
     * Same lookup as getCommonSetting but under the "SRV/" prefix.
     */
    public String getServerSetting(String key){
        String result = _settings.get("SRV/"+key);
        if (result!=null){
            if (result.contains("%")){
                result = PropertyExpander.expand(result);
            }
        }else{
            result = "";
        }
        
        return result;
    }

}

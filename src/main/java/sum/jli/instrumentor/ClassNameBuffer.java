/*
 * Collects class names into two alternating lists and writes them out as timestamped ".sumxcl"
 * files under InstrumentationAgent.projectDir. addClassName appends each name to whichever list is
 * active. flush first swaps which list is active, so names added during the write go to the other
 * list. It then writes the previously active list one name per line, with slashes turned into
 * dots, and clears it. addClassName and switchBuffer lock the same instance, so a name always
 * lands in a list fixed at the moment it was added.
 */
package sum.jli.instrumentor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import sum.cside.RaceLogger;

class ClassNameBuffer {
    
    private ArrayList<String> bufferA = new ArrayList<>();
    private ArrayList<String> bufferB = new ArrayList<>();
    
    
    private final int bufferAId = 1;
    private final int bufferBId= 2; 
    
    /**
     * Holds bufferAId or bufferBId; switchBuffer flips it under the instance lock.
     */
    private int activeBuffer = bufferAId;
    
    
    private final static String className = ClassNameBuffer.class.getName();
    /**
     * Running total of lines written by every flush so far; clearing a list does not reduce it.
     */
    private int writtenCount = 0;

    protected int getWrittenCount() {
        return writtenCount;
    }
    
    /**
     * Returns the id that was active before the swap: with A active it returns 1 and makes B
     * active.
     */
    private synchronized int switchBuffer(){
        int result = activeBuffer;
        activeBuffer = (activeBuffer == bufferAId) ? bufferBId : bufferAId;
        return result;
    }
    
    private synchronized int getActiveBuffer(){
        return this.activeBuffer;
    }
    
    
    public boolean isActiveBufferEmpty(){
        int activeBufferTmp = getActiveBuffer();        
        boolean result = false;
        if (bufferAId == activeBufferTmp){
            result = bufferA.isEmpty();
        }else{
            result = bufferB.isEmpty();
        }
        return result;
    }
    
    
    
    /**
     * The returned id names the list that was active, and that list is the one written and
     * cleared.
     */
    public void flush(){
        int result = switchBuffer();
        switch(result){
            case bufferAId:
                writeList(bufferA);
                break;
            case bufferBId:
                writeList(bufferB);
                break;   
            case 0:
                break;
        }
    }
    
    /**
     * An empty list writes no file. The file name is the current time in milliseconds, for example
     * "1700000000000.sumxcl". After an error is logged through RaceLogger, the list is still
     * cleared, so its names are not written later.
     */
    private void writeList(ArrayList<String> list){

        BufferedWriter writer = null;
        
        try {
            
            if (list.isEmpty()){
                return;
            }
            
            long currentTimeMillis = System.currentTimeMillis();
            
            String filePath = InstrumentationAgent.projectDir + File.separator + currentTimeMillis + ".sumxcl" ;
            
            File targetFile = new File(filePath);
            
            writer = new BufferedWriter(new FileWriter(targetFile));  
            
            for (String str: list) {
                // replaceAll takes a regular expression, but "/" has no special meaning in it, so
                // "a/b/C" is written as "a.b.C".
                writer.write(str.replaceAll("/", "."));
                writer.newLine();
                this.writtenCount++;
            }                        
            
        }catch(FileNotFoundException e){
            RaceLogger.logToCurrentWriter('E', className, null, e.toString());
        }catch(IOException e){
            RaceLogger.logToCurrentWriter('E', className, null, e.toString());
        }finally{
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                RaceLogger.logToCurrentWriter('E', className, null, e.toString());
            }
        }
        
        list.clear();
        
    }
    
    public synchronized void addClassName(String theClassName){
                
        // Names ending in "package-info" are never buffered.
        if (theClassName.endsWith("package-info")){
            return;
        }
        
        int activeBufferTmp = getActiveBuffer();        
        
        switch(activeBufferTmp){
            case bufferAId:
                bufferA.add(theClassName);
                break;
            case bufferBId:
                bufferB.add(theClassName);
                break;     
        }
    }
    
}

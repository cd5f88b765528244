/*
 * Sends log lines to a shared StateStore as NetworkMessage objects, all through static state. The
 * formatting methods build "MsgToLog=" followed by the level, then source and execId each with a
 * trailing comma when non-null, then the message. Until setWriter supplies a store, only level 'E'
 * messages reach stderr and the others are dropped. logBuffered does not touch the store and
 * passes the line to a LogQueueThread instead.
 */
package sum.cside;

import java.io.IOException;

import sum.util.StateStore;
import sum.util.NetworkMessage;

public class RaceLogger
{

   public static void setWriter(StateStore writer)
   {
      RaceLogger.writer = writer;
      // writerReady is volatile and is written after writer, so a thread that sees true from
      // isWriterReady also sees the stored writer.
      writerReady = true;
   }

   public static StateStore getWriter()
   {
      return writer;
   }

   /**
    * Example: level 'W', source "S", execId null and msg "m" send "MsgToLog=W,S,m".
    */
   public static void logToWriter(StateStore writer, char level, String source, String execId,
         String msg)
   {
      StringBuilder sb;
      try
      {
         if (writer != null)
         {
            sb = new StringBuilder();
            sb.append("MsgToLog=");
            sb.append(level);
            sb.append(',');

            if (source != null)
            {
               sb.append(source).append(',');
            }
            if (execId != null)
            {
               sb.append(execId).append(',');
            }
            sb.append(msg);

            writer.send(new NetworkMessage(sb.toString()));
         }
         else if (level == 'E')
         {
            // Null source or execId are printed as "null" here.
            System.err.println(source + execId + " " + msg);
         }
      }
      catch (IOException e)
      {
         // A failed send is only reported on stderr, and the caller is not told.
         System.err.println("RaceCatcher: failed to send log message: " + e);
      }
   }

   /**
    * Works the same as logToWriter, but sends to the store last passed to setWriter.
    */
   public static void logToCurrentWriter(char level, String source, String execId,
         String msg)
   {
      StringBuilder sb;
      try
      {
         if (writer != null)
         {
            sb = new StringBuilder();
            sb.append("MsgToLog=");

            sb.append(level);
            sb.append(',');

            if (source != null)
            {
               sb.append(source).append(',');
            }
            if (execId != null)
            {
               sb.append(execId).append(',');
            }
            sb.append(msg);

            writer.send(new NetworkMessage(sb.toString()));
         }
         else if (level == 'E')
         {
            System.err.println(source + execId + " " + msg);
         }
      }
      catch (IOException e)
      {
         System.err.println("RaceCatcher: failed to send log message: " + e);
      }
   }

   public static void logRaw(String message)
   {
      try
      {
         // The message is sent unchanged, with no "MsgToLog=" prefix or level.
         if (writer != null) writer.send(new NetworkMessage(message));
         
         else if(!message.contains(",I2P,"))
         {
            // Without a writer, messages containing ",I2P," are dropped silently, and every other
            // message is printed to stderr.
            System.err.println("RaceCatcher: message not sent: writer not available yet. Message: " + message);
         }

      }
      catch (IOException e)
      {
         System.err.println("RaceCatcher: failed to send log message: " + e);
      }
   }

   static public void logBuffered(char level, String source, String execId,
         String msg)
   {
     StringBuilder sb = new StringBuilder();
     sb.append("MsgToLog=");
     sb.append(level);
     sb.append(',');

     if (source != null)
     {
        sb.append(source).append(',');
     }

     if (execId != null)
     {
        sb.append(execId).append(',');
     }

     sb.append(msg);
      // The line is queued whether or not a writer has been set.
      bufferedLog.post(sb.toString());
   }

   protected static boolean isWriterReady()
   {
      return writerReady;
   }

   private static volatile boolean writerReady;
   private static StateStore writer       = null;
   private static LogQueueThread bufferedLog = new LogQueueThread();
} // end of class RaceLogger
